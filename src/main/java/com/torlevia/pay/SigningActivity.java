package com.torlevia.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.torlevia.pay.views.AppEditText;

import org.json.JSONObject;

import helpers.ApiClient;
import security.crypto.HashUtil;
import toast.ToastHelper;
import utils.LanguageHelper;

/**
 * Signs the user in with phone and password and keeps the session the other screens read.
 */
public class SigningActivity extends AppCompatActivity {

    private static final int RESET_OTP_REQUEST = 91;
    private static final String[] SESSION_KEYS = {"ID", "Token", "Phone", "Name", "JoinDate", "EBKey", "Guid"};

    private CountryCodePicker phonePicker;
    private TextInputLayout phoneInputLayout;
    private TextInputLayout passwordInputLayout;
    private AppEditText phoneEdit;
    private AppEditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing);

        phonePicker = findViewById(R.id.ccp);
        phoneInputLayout = findViewById(R.id.input_layout_phone);
        passwordInputLayout = findViewById(R.id.input_layout_password);
        phoneEdit = findViewById(R.id.phone);
        passwordEdit = findViewById(R.id.password);
        phonePicker.registerCarrierNumberEditText(phoneEdit);

        findViewById(R.id.login).setOnClickListener(view -> sendLoginRequest());
        findViewById(R.id.signup).setOnClickListener(view -> startActivity(new Intent(this, SignupActivity.class)));
        findViewById(R.id.forgot).setOnClickListener(view -> sendResetRequest());
    }

    // Forgotten password: the server sends a code for the phone, OtpActivity checks it, then ResetActivity
    private void sendResetRequest() {
        if (!phonePicker.isValidFullNumber()) {
            phoneInputLayout.setError(getString(R.string.err_msg_phone));
            return;
        }
        phoneInputLayout.setErrorEnabled(false);
        String phone = phonePicker.getFullNumberWithPlus();
        JSONObject params = new JSONObject();
        try {
            params.put("Phone", phone);
            params.put("IsReset", true);
            params.put("Lang", LanguageHelper.getLanguage());
            params.put("Token", HashUtil.sha1(phone));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        send("AllowSignUpOrReset", params, null, response -> {
            Intent intent = new Intent(this, OtpActivity.class);
            intent.putExtra("OTP", response.get("Infos").toString());
            intent.putExtra("Phone", phone);
            startActivityForResult(intent, RESET_OTP_REQUEST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RESET_OTP_REQUEST) {
            return;
        }
        if (resultCode == RESULT_OK) {
            startActivity(new Intent(this, ResetActivity.class).putExtra("phone", data.getStringExtra("Phone")));
        } else {
            ToastHelper.makeErrorToast(this, getString(R.string.wrongotp), Toast.LENGTH_LONG).show();
        }
    }

    private boolean validateInputs() {
        if (!phonePicker.isValidFullNumber()) {
            phoneInputLayout.setError(getString(R.string.err_msg_phone));
            return false;
        }
        phoneInputLayout.setErrorEnabled(false);
        if (passwordEdit.getText().toString().isEmpty()) {
            passwordInputLayout.setError(getString(R.string.err_msg_password));
            return false;
        }
        passwordInputLayout.setErrorEnabled(false);
        return true;
    }

    private void sendLoginRequest() {
        if (!validateInputs()) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            String phone = phonePicker.getFullNumberWithPlus();
            params.put("Phone", phone);
            params.put("Password", HashUtil.sha1(passwordEdit.getText().toString()));
            params.put("Token", HashUtil.sha1(phone));
            params.put("Lang", LanguageHelper.getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ProgressDialog pDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.setTitle("");
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        send("Login", params, pDialog, response -> {
            saveSession(response.getJSONObject("Infos"));
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });
    }

    private interface OnAccepted {
        void accept(JSONObject response) throws Exception;
    }

    // Posts to the API and hands the reply on when its Code is "0"; else shows the server's Message or the connection error
    private void send(String endpoint, JSONObject params, ProgressDialog progress, OnAccepted onAccepted) {
        ApiClient.request(false, endpoint, params, this, new ApiClient.ApiCallback2() {
            @Override
            public void onSuccess(JSONObject response) {
                if (progress != null) {
                    progress.dismiss();
                }
                try {
                    if (response.getString("Code").equals("0")) {
                        onAccepted.accept(response);
                    } else {
                        ToastHelper.makeErrorToast(SigningActivity.this, response.getString("Message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (progress != null) {
                    progress.dismiss();
                }
                ToastHelper.makeErrorToast(SigningActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            }
        });
    }

    // Stores what the rest of the app reads of the signed-in user
    private void saveSession(JSONObject infos) throws Exception {
        for (String key : SESSION_KEYS) {
            TorleviaApp.savePreference(key, infos.getString(key), this);
        }
        TorleviaApp.savePreference("services", infos.getJSONObject("services").toString(), this);
        TorleviaApp.savePreference("payees", infos.getJSONObject("payees").toString(), this);
        TorleviaApp.savePreference("LoginDate", String.valueOf(System.currentTimeMillis()), this);
    }
}
