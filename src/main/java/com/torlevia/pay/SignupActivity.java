/*
 * Registers a new account through two server calls with a phone check between them. Tapping the
 * sign-up view checks every field, then stores the name, the hashed password and any referral
 * phone in signupParams. It then asks AllowSignUpOrReset whether the phone may register. If the
 * answer is yes, the phone is verified by OtpActivity or by AccountKit, and onActivityResult adds
 * the verified phone and its token to the same signupParams before posting them to Signup. The
 * sign-in-here view loads the Policy entries and shows them as an HTML dialog.
 */
package com.torlevia.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;
import com.torlevia.pay.views.AppTextView;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.util.Iterator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import org.json.JSONObject;

import security.crypto.HashUtil;

import toast.ToastHelper;

import helpers.ApiClient;
import utils.LanguageHelper;

public class SignupActivity extends AppCompatActivity {

    /**
     * Request code for the AccountKit screen; onActivityResult uses it to pick the AccountKit
     * branch.
     */
    public static int signupOtpRequestCode = 99;
    /**
     * Request code for OtpActivity. It must stay different from signupOtpRequestCode, because
     * onActivityResult tells the two flows apart only by this number.
     */
    public static int otpRequestCode = 90;
     AppTextView signInHereView;
     AppTextView signUpButton;


    private TextInputLayout phoneInputLayout;
    private TextInputLayout referralPhoneInputLayout;
    private TextInputLayout nameInputLayout;
    private TextInputLayout passwordInputLayout;

    private TextInputLayout confirmInputLayout;

    private AppEditText phoneEdit;
    private AppEditText nameEdit;
    private AppEditText passwordEdit;
    private AppEditText confirmEdit;
    private AppEditText referralPhoneEdit;

    private CountryCodePicker phonePicker;
    private CountryCodePicker referralPhonePicker;

    /**
     * Filled in stages and shared by attemptSignup (Name, Password, ReferralPhone) and
     * onActivityResult (Phone, Token). sendSignupRequest posts whatever it holds at that moment.
     * Because the object lives as long as the activity, a later attempt overwrites these keys
     * rather than starting empty.
     */
    JSONObject signupParams = new JSONObject();
    /**
     * Rebuilt on each call to sendAllowSignupRequest. Every key is put again each time, so values
     * left over from an earlier attempt are replaced.
     */
    JSONObject allowSignupParams = new JSONObject();


    /**
     * The picker judges the number it reads from phoneEdit, which onCreate registered as its
     * carrier field. An invalid number sets the error and moves focus there. A valid one clears
     * the error, which also removes the space the error text took up.
     */
    private boolean validatePhone() {

        if (!phonePicker.isValidFullNumber()) {
            phoneInputLayout.setError(getString(R.string.err_msg_phone));
            focusView(phoneEdit);
            return false;
        } else {
            phoneInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The referral number is optional. An empty field always passes and clears any earlier error.
     * Only text that is present must form a valid full number for referralPhonePicker.
     */
    private boolean validateReferralPhone() {
        if(!referralPhoneEdit.getText().toString().equals("")){
            if (!referralPhonePicker.isValidFullNumber()) {
                referralPhoneInputLayout.setError(getString(R.string.err_msg_phone_referral));
                focusView(referralPhoneEdit);
                return false;
            } else {
                referralPhoneInputLayout.setErrorEnabled(false);
            }
        }else{
            referralPhoneInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * A name of only spaces counts as empty, because the text is trimmed before the check.
     */
    private boolean validateName() {
        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameInputLayout.setError(getString(R.string.err_msg_name));
            focusView(nameEdit);
            return false;
        } else {
            nameInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Fails when the trimmed text is empty or the raw text is shorter than 8 characters. For
     * example, 8 spaces pass the length test but fail the trim test, and "abc12345" passes both.
     */
    private boolean validatePassword() {
        if (passwordEdit.getText().toString().trim().isEmpty() || passwordEdit.getText().toString().length() < 8 ) {
            passwordInputLayout.setError(getString(R.string.err_msg_password));
            focusView(passwordEdit);
            return false;
        } else {
            passwordInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Compares the raw, untrimmed texts, so the confirmation must match the password character for
     * character, including spaces.
     */
    private boolean validateConfirmPassword() {
        if (confirmEdit.getText().toString().trim().isEmpty() || !confirmEdit.getText().toString().equals(passwordEdit.getText().toString()) ) {
            confirmInputLayout.setError(getString(R.string.err_msg_confirm_password));
            focusView(confirmEdit);
            return false;
        } else {
            confirmInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * First call of the flow, run only after attemptSignup's checks pass. It asks the server
     * whether this phone may sign up, with IsReset false. The Token field carries HashUtil.sha1 of
     * the same full number with a leading plus.
     */
    public void sendAllowSignupRequest() {
        try {
            allowSignupParams.put("Phone", phonePicker.getFullNumberWithPlus());
            allowSignupParams.put("IsReset", false);
            allowSignupParams.put("Lang", LanguageHelper.getLanguage());
            allowSignupParams.put("Token", HashUtil.sha1(phonePicker.getFullNumberWithPlus()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog cannot be cancelled, so it blocks the screen until handleAllowSignupResponse
        // or handleAllowSignupError dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.setTitle("");
        pDialog.setMessage(getString(R.string.loading));

        pDialog.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://api.wallet.example/API/do/AllowSignUpOrReset", allowSignupParams,
                response -> handleAllowSignupResponse(pDialog, response),
                error -> handleAllowSignupError(pDialog, error));

        // Volley waits 40000 ms and makes 0 retries, so the request is sent once. If it times out,
        // the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                1.0F));

        ApiClient.queue(this).add(jsonObjReq);
    }

    /**
     * "Code" is compared as a string, so both a numeric 0 and "0" from the server count as
     * approval. Any other code shows the server's own Message. A missing field throws, the
     * exception is caught, and the progress dialog has already been dismissed.
     */
    private void handleAllowSignupResponse(ProgressDialog pDialog, JSONObject jsonObject){
        pDialog.dismiss();

        try {
            if (jsonObject.get("Code").toString().equals("0")) {
                // Numbers with country code 249 are verified through OtpActivity, others through AccountKit
                if(phonePicker.getSelectedCountryCode().equals("249")){
                    Intent intent1 = new Intent(SignupActivity.this, OtpActivity.class);
                    // Passes the server's Infos value to OtpActivity under the key "OTP".
                    // OtpActivity's result comes back under otpRequestCode.
                    intent1.putExtra("OTP", jsonObject.get("Infos").toString());
                    intent1.putExtra("Phone",phonePicker.getFullNumberWithPlus());
                    startActivityForResult(intent1, SignupActivity.otpRequestCode);
                } else {
                    Intent intent = new Intent(SignupActivity.this, AccountKitActivity.class);
                    AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                            new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
                    // Strips the country prefix to get the national part. For example, with "+44"
                    // (length 3) and the full number "+447700900123", substring(3) gives
                    // "7700900123".
                    String nationalNumber = phonePicker.getFullNumberWithPlus().substring(phonePicker.getSelectedCountryCodeWithPlus().length());
                    // Prefills AccountKit with the same country and number, so the user does not
                    // type the phone again.
                    PhoneNumber phoneNumber = new PhoneNumber(phonePicker.getSelectedCountryCodeWithPlus(), nationalNumber, phonePicker.getSelectedCountryNameCode());
                    configurationBuilder.setInitialPhoneNumber(phoneNumber);

                    intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
                    startActivityForResult(intent, signupOtpRequestCode);
                }


            } else {
                ToastHelper.makeToast(this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error details are not read. Any network failure gives the same connection toast.
     */
    private void handleAllowSignupError(ProgressDialog pDialog, VolleyError error){
        pDialog.dismiss();
        ToastHelper.makeToast(this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
    }

    /**
     * Second call of the flow, made once the phone is verified. It posts signupParams exactly as
     * it stands after attemptSignup and onActivityResult have filled it.
     */
    public void sendSignupRequest() {
        final ProgressDialog pDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.setTitle("");
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://api.wallet.example/API/do/Signup", signupParams,
                response -> handleSignupResponse(pDialog, response),
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        ToastHelper.makeToast(SignupActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                        // The failure dialog offers a retry. Yes calls this same method again with
                        // the unchanged signupParams, and each retry creates its own progress
                        // dialog.
                        new AlertDialog.Builder(SignupActivity.this, ProgressDialog.THEME_HOLO_DARK)
                                .setTitle(getString(R.string.try_again))
                                .setMessage(getString(R.string.do_you_want_to_try))
                                .setIcon(R.drawable.bico)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        sendSignupRequest();
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();

                    }
                });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                1.0F));

        ApiClient.queue(this).add(jsonObjReq);
    }

    /**
     * Maps Code "0" to a success toast and "-1" to an already-registered toast. Any other code
     * gets a generic error toast.
     */
    private void handleSignupResponse(ProgressDialog pDialog, JSONObject jsonObject) {
        pDialog.dismiss();
        try {
            Toast signupToast;
            if (jsonObject.get("Code").toString().equals("0")) {
                signupToast = ToastHelper.makeSuccessToast(this, getString(R.string.signup_success), Toast.LENGTH_LONG);
            } else if (jsonObject.get("Code").toString().equals("-1")) {
                signupToast = ToastHelper.makeToast(this, getString(R.string.phone_already_registered), Toast.LENGTH_LONG);
            } else {
                signupToast = ToastHelper.makeToast(this, getString(R.string.something_wrong), Toast.LENGTH_LONG);
            }
            signupToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for every outcome, including failure codes and parse errors. The activity closes
        // and SigningActivity opens, so a failed sign-up cannot be retried from this screen.
        finish();
        startActivity(new Intent(SignupActivity.this, SigningActivity.class));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The AccountKit branch reads its result from the "account_kit_log_in_result" extra and
        // ignores resultCode.
        if (requestCode == signupOtpRequestCode) {
            final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            // An AccountKit error is only logged. A cancelled login does nothing, so the user
            // stays on the form.
            if (loginResult.getError() != null) {
                Log.d("myapp", loginResult.getError().toString());
            } else if (loginResult.wasCancelled()) {
            } else {
                // The verified phone comes from a separate asynchronous account lookup, so the
                // sign-up request goes out only after onSuccess.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account result) {
                        onAccountLoaded(result);
                    }

                    @Override
                    public void onError(AccountKitError accountKitError) {

                    }

                    /** Signs up with the phone number of the verified account. */
                    public void onAccountLoaded(final Account account) {
                        // The phone is taken from the verified account, not from the picker, so
                        // the number that was actually confirmed is the one registered.
                        String phone = account.getPhoneNumber().toString();
                        try {
                            signupParams.put("Phone", phone);
                            signupParams.put("Token", HashUtil.sha1(phone));
                            sendSignupRequest();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }



                });
            }
        } else if (requestCode == otpRequestCode) {

            // For OtpActivity, RESULT_OK means verified. The phone comes back in the "Phone" extra
            // and is hashed the same way as in sendAllowSignupRequest.
            if (resultCode == RESULT_OK) {
                try {
                    signupParams.put("Phone", data.getStringExtra("Phone"));
                    signupParams.put("Token", HashUtil.sha1(data.getStringExtra("Phone")));
                    sendSignupRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (resultCode == RESULT_CANCELED) {


                // A cancelled OTP screen is reported as a wrong code.
                ToastHelper.makeToast(this, getString(R.string.wrongotp), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Copies the base context's current configuration into the override and keeps only the
     * override's uiMode. Locale and other settings therefore follow the base resources, while the
     * requested night or day mode is kept.
     */
    @Override
    public void applyOverrideConfiguration(final Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            final int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // For Arabic the back arrow is swapped for a right-pointing chevron to match right-to-left
        // layout.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The default title is hidden and this inflated layout is shown in its place as the custom
        // action bar view.
        View customView = inflater.inflate(R.layout.action_bar, null);
        AppHeadTextView title = ((AppHeadTextView) customView.findViewById(R.id.actiontitle));
        title.setText(getString(R.string.signup));


        getSupportActionBar().setCustomView(customView);

        phoneInputLayout = (TextInputLayout) findViewById(R.id.input_layout_phone);
        referralPhoneInputLayout = (TextInputLayout) findViewById(R.id.input_layout_phone_referral);
        nameInputLayout = (TextInputLayout) findViewById(R.id.nameInputLayout);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        confirmInputLayout = (TextInputLayout) findViewById(R.id.confirmInputLayout);

        TorleviaApp.applyFont(passwordInputLayout);
        TorleviaApp.applyFont(confirmInputLayout);


        phoneEdit = (AppEditText) findViewById(R.id.phone);
        referralPhoneEdit = (AppEditText) findViewById(R.id.phone_referral);
        nameEdit = (AppEditText) findViewById(R.id.name);
        passwordEdit = (AppEditText) findViewById(R.id.password);
        confirmEdit = (AppEditText) findViewById(R.id.confirm);

        phonePicker = (CountryCodePicker) findViewById(R.id.ccp);
        // Each picker is tied to its text field, so isValidFullNumber and getFullNumberWithPlus
        // combine the picked country code with what was typed.
        phonePicker.registerCarrierNumberEditText(phoneEdit);

        referralPhonePicker = (CountryCodePicker) findViewById(R.id.ccp_referral);
        referralPhonePicker.registerCarrierNumberEditText(referralPhoneEdit);

        // The country names in both pickers follow the app language: Arabic for "ar", English for
        // any other language.
        if (LanguageHelper.getLanguage().equals("ar")) {
            phonePicker.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
            referralPhonePicker.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
        } else {
            phonePicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
            referralPhonePicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }

        signInHereView = (AppTextView) findViewById(R.id.signinhere);
        signInHereView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Only Lang is sent, so the terms come back in the current language.
                JSONObject params = new JSONObject();
                try {
                    params.put("Lang", LanguageHelper.getLanguage());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ApiClient.ApiCallback2 callback = new ApiClient.ApiCallback2() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // A response without Infos shows nothing. Each value inside Infos must be
                        // an object with Header and Details, or the loop throws and no dialog
                        // appears.
                        if (response.has("Infos")) {
                            try {
                                Iterator<String> keys;
                                String message = "";
                                JSONObject data = response.getJSONObject("Infos");
                                keys = data.keys();
                                while (keys.hasNext()) {
                                    JSONObject info = data.getJSONObject(keys.next());
                                    // Builds HTML with a bold header, a line break, then the
                                    // details and a blank line. For example, two entries give
                                    // "<b>H1</b><br/>D1<br/><br/><b>H2</b><br/>D2<br/><br/>".
                                    message = message + "<b>" + info.getString("Header") + "</b>" + "<br/>";
                                    message = message + info.getString("Details") + "<br/>" + "<br/>";
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this, ProgressDialog.THEME_HOLO_DARK);
                                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.terms)
                                        .setPositiveButton(getString(R.string.yes), null);

                                // Html.fromHtml with a mode flag exists from API 24 (N). Older
                                // devices use the single-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                                } else {
                                    builder.setMessage(Html.fromHtml(message));
                                }

                                AlertDialog dialog = builder.create();
                                // The only button has a null listener, so the dialog just closes,
                                // as it also does when the user taps outside it.
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastHelper.makeToast(SignupActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                    }
                };
                ApiClient.request(false, "Policy", params, SignupActivity.this, callback);
            }

        });


        signUpButton = (AppTextView) findViewById(R.id.signup1);
        signUpButton.setOnClickListener(view -> attemptSignup(view));
    }


    private void attemptSignup(View view) {
        // The single & does not stop early, so all five checks run and every invalid field shows
        // its error. Focus ends on the last invalid field, because each failing check calls
        // focusView in turn.
        if (validatePhone() & validateReferralPhone() & validateName() & validatePassword() & validateConfirmPassword()) {
            try {
                signupParams.put("Name", nameEdit.getText().toString());
                signupParams.put("Password", HashUtil.sha1(passwordEdit.getText().toString()));
                // An empty referral field removes any ReferralPhone left over from an earlier
                // attempt, so a stale number is not sent.
                if(!referralPhoneEdit.getText().toString().equals(""))
                 signupParams.put("ReferralPhone", referralPhonePicker.getFullNumberWithPlus());
                else
                 signupParams.remove("ReferralPhone");
            } catch (Exception e) {
                e.printStackTrace();
            }
                // Runs even if filling the JSON threw. The Phone and Token for the final request
                // are added later, after verification.
                sendAllowSignupRequest();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The status bar is hidden again on every resume, because returning from another screen
        // can bring it back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
