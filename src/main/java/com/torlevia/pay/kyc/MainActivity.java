/*
 * Lets the user pick an identity document type and opens the matching capture screen. onCreate
 * calls loadIdTypes, which fetches the types from the server behind a non-cancelable spinner and
 * turns each entry of the response's "data" array into a RadioButton whose view id is the numeric
 * type id. Checking a button stores that id as a string in selectedIdType, which onContinueClicked
 * maps to the next activity. A 401 error sends the user to SigningActivity on a cleared task.
 */
package com.torlevia.pay.kyc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import toast.ToastHelper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlevia.pay.R;
import com.torlevia.pay.SigningActivity;

import helpers.ApiClient;
import utils.LanguageHelper;

import java.util.Objects;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Null until a button is checked; then holds that button's "ID" string.
     */
    private String selectedIdType;
    /**
     * Set in onCreate before loadIdTypes, whose success callback adds the buttons to it.
     */
    private RadioGroup radioGroup;

    private void loadIdTypes() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            // The request body is an empty JSON object.
            JSONObject params = new JSONObject();
            ApiClient.request(true, "https://api.samplewallet.example/KYCApi/do/GetKYCTypes", params, this, new ApiClient.ApiCallback2() {
                @Override
                public void onSuccess(JSONObject response) {
                    progressDialog.dismiss();
                    try {
                        // A body whose status is not 200 counts as a parse failure and adds no
                        // buttons.
                        if (response.getInt("status") != 200) {
                            ToastHelper.makeErrorToast(MainActivity.this, getString(R.string.err_parsing), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A NumberFormatException from createIdTypeButton ends the loop: an
                            // item without "ID" parses to {"", ""}, Integer.parseInt("") throws,
                            // later items are skipped and the parse-error toast shows, leaving
                            // buttons already added in place.
                            radioGroup.addView(createIdTypeButton(parseIdType(jsonArray.getJSONObject(i))));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        ToastHelper.makeErrorToast(MainActivity.this, getString(R.string.err_parsing), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(final VolleyError error) {
                    progressDialog.dismiss();
                    try {
                        // networkResponse is null when no HTTP response arrived; the resulting
                        // exception is caught and printed, and control still reaches the toast
                        // below.
                        if (error.networkResponse.statusCode == 401) {
                            ToastHelper.makeToast(MainActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(MainActivity.this.getApplicationContext(), SigningActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot
                            // return to this screen from sign-in.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs for every error, including after the 401 redirect.
                    ToastHelper.makeToast(MainActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {name, id}. Arabic reads NameAR, other languages read Name. A missing key yields
     * {"", ""}. For example, {"Name":"Passport","ID":"2"} gives {"Passport","2"}.
     */
    private String[] parseIdType(JSONObject object) {
        String[] idType = new String[2];
        try {
            if (LanguageHelper.getLanguage().equals("ar")) {
                idType[0] = object.getString("NameAR");
            } else {
                idType[0] = object.getString("Name");
            }
            idType[1] = object.getString("ID");
        } catch (JSONException e) {
            idType[0] = "";
            idType[1] = "";
        }
        return idType;
    }


    /**
     * The button's view id is the numeric type id, which RadioGroup uses for its single choice, so
     * idType[1] must parse as an int; the bundled font follows the language, as parseIdType's name
     * does.
     */
    @SuppressLint("ResourceType")
    public RadioButton createIdTypeButton(String[] idType) {
        RadioButton rdbtn = new RadioButton(this);
        rdbtn.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        // set an appropriate text size 16sp
        rdbtn.setTextSize(16);
        rdbtn.setText(idType[0]);
        rdbtn.setId(Integer.parseInt(idType[1]));
        if (LanguageHelper.getLanguage().equals("ar")) {
            rdbtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Cairo-Bold.ttf"));
        } else {
            rdbtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf"));
        }
        // The lambda closes over idType, so each button reports its own id.
        rdbtn.setOnCheckedChangeListener((compoundButton, isChecked) -> onIdTypeChecked(idType, compoundButton, isChecked));

        return rdbtn;
    }

    /**
     * Only the checked transition updates the field; the unchecked event from the previous choice
     * is ignored.
     */
    private void onIdTypeChecked(String[] idType, CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) selectedIdType = idType[1];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button cont = findViewById(R.id.continues);
        radioGroup = findViewById(R.id.radio_group);
        // Buttons arrive later from the response; until then the group is empty and continue shows
        // the selection toast.
        loadIdTypes();
        cont.setOnClickListener(view -> onContinueClicked(view));
    }

    /**
     * selectedIdType stays null until a button is checked, and Objects.equals tolerates that. "1"
     * opens IDFrontActivity, "2" PassportActivity, "3" NationalNumberActivity, and anything else shows a
     * toast and stays here.
     */
    private void onContinueClicked(View v) {
        Intent intent;
        if (Objects.equals(selectedIdType, "1")) {
            intent = new Intent(MainActivity.this, IDFrontActivity.class);
        } else if (Objects.equals(selectedIdType, "2")) {
            intent = new Intent(MainActivity.this, PassportActivity.class);
        } else if (Objects.equals(selectedIdType, "3")) {
            intent = new Intent(MainActivity.this, NationalNumberActivity.class);
        } else {
            Toast.makeText(this, "الرجاء إحتيار نوع الهوية", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(intent);
    }
}
