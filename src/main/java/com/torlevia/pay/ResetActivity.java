/*
 * Lets the user set a new password for the phone number passed in the "phone" extra. A tap on
 * reset checks the password and then the confirmation. resetPassword shows a blocking progress
 * dialog and posts JSON holding a SHA-1 of the password, a random GUID and a SHA-1 over the GUID,
 * phone and password digest. Any server reply shows a toast chosen by its "Code" and moves on to
 * SigningActivity. A network error shows a retry prompt that builds a fresh request.
 */
package com.torlevia.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;
import com.torlevia.pay.views.AppTextView;
import com.google.android.material.textfield.TextInputLayout;

import helpers.ApiClient;
import utils.LanguageHelper;

import java.util.UUID;

import org.json.JSONObject;

import security.crypto.HashUtil;

import toast.ToastHelper;

public class ResetActivity extends AppCompatActivity {


    /**
     * Kept as fields so the validators can set or clear errors on these layouts and read both
     * password fields.
     */
    private TextInputLayout passwordLayout, confirmLayout;
    private AppEditText password, confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView title = view.findViewById(R.id.actiontitle);
        title.setText(getString(R.string.reset));
        getSupportActionBar().setCustomView(view);

        // The field is shown disabled and cannot be edited; the request reads the phone from the
        // intent again, not from this field.
        AppEditText phone = findViewById(R.id.phone);
        phone.setText(getIntent().getStringExtra("phone"));
        phone.setEnabled(false);

        passwordLayout = findViewById(R.id.passwordInputLayout);
        confirmLayout = findViewById(R.id.confirmInputLayout);


        password = findViewById(R.id.password);
        confirm = findViewById(R.id.confirm);



        AppTextView reset = findViewById(R.id.resetButton);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is checked only after the password passes, so at most one error
                // shows at a time.
                if (isPasswordValid()) {
                    if (isConfirmValid()) {
                        resetPassword();
                    }
                }
            }
        });


    }


    private void resetPassword() {
        // Not cancelable; both response listeners dismiss it.
        final ProgressDialog pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.setTitle("");
        pd.setMessage(getString(R.string.loading));
        pd.show();

        JSONObject json = new JSONObject();
        // create JSON object
        try {
            // Only this SHA-1 digest of the raw password is sent, under "newPass".
            String encryptedPassword = HashUtil.sha1(password.getText().toString());
            // A new UUID on every call, so a retry sends a different Guid and therefore a
            // different Hash.
            String randomUUID = UUID.randomUUID().toString();
            json.put("Guid",
                    randomUUID);
            json.put("phone", getIntent().getStringExtra("phone"));
            json.put("newPass", encryptedPassword);
            // GUID, phone and password digest are joined with no separators in that order; the
            // server can match the Hash only by joining the same three strings in the same order.
            json.put("Hash", HashUtil.sha1(randomUUID + getIntent().getStringExtra("phone") + encryptedPassword));

            json.put("Lang", LanguageHelper.getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ours", e.getMessage());

        }

        //start connection with server
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.walletservice.example/API/do/ResetPass", json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Toast toast;
                try {
                    // Code is compared through toString, so both the number 0 and the string "0"
                    // count as success.
                    if (response.get("Code").toString().equals("0")) {


                        toast = ToastHelper.makeSuccessToast(ResetActivity.this, getString(R.string.signup_success), Toast.LENGTH_LONG);
                    } else if (response.get("Code").toString().equals("-1")) {
                        toast = ToastHelper.makeErrorToast(ResetActivity.this, getString(R.string.phone_already_registered), Toast.LENGTH_LONG);

                    } else if (response.get("Code").toString().equals("-100")) {
                        toast = ToastHelper.makeErrorToast(ResetActivity.this, getString(R.string.phone_already_registered), Toast.LENGTH_LONG);

                    } else {
                        toast = ToastHelper.makeErrorToast(ResetActivity.this, getString(R.string.something_wrong), Toast.LENGTH_LONG);
                    }
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every server reply, whatever its code, closes this screen and opens
                // SigningActivity.
                finish();
                Intent i = new Intent(ResetActivity.this, SigningActivity.class);
                startActivity(i);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pd.dismiss();
                ToastHelper.makeErrorToast(ResetActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                // "Yes" calls resetPassword again with a new progress dialog, GUID and request;
                // "No" leaves the user on this screen.
                new AlertDialog.Builder(ResetActivity.this, AlertDialog.THEME_HOLO_DARK)
                        .setTitle(getString(R.string.try_again))
                        .setMessage(getString(R.string.do_you_want_to_try))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resetPassword();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
        //retry connection
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                1,
                1));

        // With the policy above, Volley waits 5000 ms and then retries once with a timeout of
        // 10000 ms (5000 + 5000 × 1) before the error listener runs.
        ApiClient.queue(this).add(jsonObjectRequest);
    }

    // focus the filed
    private void focusWithSoftInput(View view) {
        // If the view cannot take focus, the keyboard mode is left unchanged.
        if (view.requestFocus()) {
            // Sets the window's soft-input mode, which stays on the window after this call.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    //validate confirm field
    private boolean isConfirmValid() {
        // Fails when the confirmation is blank after trimming or differs at all from the password;
        // "abc " against "abc" fails, because spaces count here.
        if (confirm.getText().toString().trim().isEmpty() ||
                !confirm.getText().toString().equals(password.getText().toString())) {
            confirmLayout.setError(getString(R.string.err_msg_confirm_password));
            focusWithSoftInput(confirm);
            return false;
        } else {
            // Clears an error left by an earlier failed attempt.
            confirmLayout.setErrorEnabled(false);
        }

        return true;
    }

    //validate password field
    private boolean isPasswordValid() {
        // Fails when the password is blank after trimming or shorter than 8 characters. "1234567"
        // fails on length, and eight spaces fail on the trim test.
        if (password.getText().toString().trim().isEmpty() ||
                password.getText().toString().length() < 8) {
            passwordLayout.setError(getString(R.string.err_msg_password));
            focusWithSoftInput(password);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
}
