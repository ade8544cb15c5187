/*
 * Collects a four-digit PIN from an on-screen keypad and submits it, together with card details,
 * to the "Trans" endpoint. onCreate binds every digit key and the backspace key to setPin, and the
 * go button to go. setPin adds or removes entries in pinDigits and fills or empties the matching
 * dot. go does nothing until four digits are held; it then builds a field list from the launching
 * intent, runs it through TorleviaApp.processInputs and sends either the payment request or the
 * inquiry request, depending on whether "inqServiceID" is "#". On success it may lower a saved
 * card's balance, stores the returned Guid, opens ResultActivity with the response and many
 * forwarded extras, and finishes.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlevia.pay.views.AppButton;

import utils.LanguageHelper;
import helpers.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import toast.ToastHelper;

public class IpinActivity extends AppCompatActivity {

    private AppButton otpOne;
    private AppButton otpTwo;
    private AppButton otpThree;
    private AppButton otpFour;
    private AppButton otpFive;
    private AppButton otpSix;
    private AppButton otpSeven;
    private AppButton otpEight;
    private AppButton otpNine;
    private AppButton otpBackspace;
    /**
     * Entered digits as tag strings, in entry order; setPin keeps the size between 0 and 4, and go
     * reads the list only when the size is exactly 4.
     */
    private ArrayList pinDigits = new ArrayList();
    private ImageView goButton;
    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private ImageView pinDot4;
    /**
     * Holds the "Fields" extra with the PAN, PIN and expiry entries appended; on the inquiry path
     * the success handler later writes an amount into it and forwards it to ResultActivity.
     */
    private JSONArray fieldsArray;
    /**
     * Result of processInputs for the current request, sent as the "Fields" value of the request
     * body.
     */
    private JSONArray processedFields;

    /**
     * Passes the same drawable as the placeholder, so the dot shows that image even while Glide's
     * load is still pending.
     */
    private void setDotImage(ImageView view, int drawableRes) {
        Glide.with(this).load(drawableRes).placeholder(drawableRes).into(view);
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

    public void go(View view) {
        // With fewer than four digits the tap is ignored silently.
        if (pinDigits.size() == 4) {
            String pin = "";

            // Joins the digits in entry order, so taps 1, 9, 0, 4 give "1904".
            for (int index = 0; index < pinDigits.size(); ++index) {
                pin = pin + (String) pinDigits.get(index);
            }

            try {
                // A missing or malformed "Fields" extra throws here; the outer catch logs it and
                // no request is sent.
                JSONArray fields = new JSONArray(getIntent().getStringExtra("Fields"));
                fieldsArray = fields;
                // PAN entry with spaces removed ("1234 5678" becomes "12345678"), Algorithm "#"
                // and DataType 6; the PIN and expiry entries follow with DataType 7 and 12.
                JSONObject jObj = new JSONObject();
                jObj.put("InqServiceFieldID", getIntent().getStringExtra("Pan_InqueryServiceFieldID"));
                jObj.put("Algorithm", "#");
                jObj.put("FieldID", getIntent().getStringExtra("PanFieldID"));
                jObj.put("Value", getIntent().getStringExtra("pan").replaceAll(" ", ""));
                jObj.put("DataType", 6);
                fieldsArray.put(jObj);
                JSONObject pinField = new JSONObject();
                pinField.put("InqServiceFieldID", getIntent().getStringExtra("Pin_InqueryServiceFieldID"));
                // Only the PIN entry takes its Algorithm from the intent; the PAN and expiry
                // entries always use "#".
                pinField.put("Algorithm", getIntent().getStringExtra("PinAlgorithm"));
                pinField.put("FieldID", getIntent().getStringExtra("PinFieldID"));
                pinField.put("Value", pin);
                pinField.put("DataType", 7);
                fieldsArray.put(pinField);
                JSONObject expiryField = new JSONObject();
                expiryField.put("InqServiceFieldID", getIntent().getStringExtra("ExDate_InqueryServiceFieldID"));
                expiryField.put("Algorithm", "#");
                expiryField.put("FieldID", getIntent().getStringExtra("ExDateFieldID"));
                // Every "/" is stripped from the expiry, so "ab/cd" is sent as "abcd".
                expiryField.put("Value", getIntent().getStringExtra("ex").replaceAll("/", ""));
                expiryField.put("DataType", 12);
                fieldsArray.put(expiryField);
                // True when "inqServiceID" is "#": the full field list is processed and
                // "ServiceID" is used. Otherwise the inquiry service is called. A missing extra
                // throws and is caught by the outer catch.
                final boolean GoNoInquery = getIntent().getStringExtra("inqServiceID").equals("#");
                // Read once and reused as the request's TransID and as the InquiryTransID extra
                // passed to ResultActivity.
                final String transId = TorleviaApp.getPref("Guid", this);
                String key = getIntent().getStringExtra("key");
                if (GoNoInquery) {
                    processedFields = TorleviaApp.processInputs(fieldsArray, key, transId);
                } else {
                    // Inquiry requests only carry fields mapped to an inquiry field ID
                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < fieldsArray.length(); i++) {
                        // Each entry is copied through its string form, so replacing FieldID below
                        // leaves fieldsArray untouched; fieldsArray keeps its original FieldIDs
                        // for forwarding later.
                        JSONObject jObj1 = new JSONObject(fieldsArray.getJSONObject(i).toString());
                        if (!jObj1.getString("InqServiceFieldID").equals("#")) {
                            jObj1.put("FieldID", jObj1.getString("InqServiceFieldID"));
                            newArray.put(jObj1);
                        }
                    }
                    processedFields = TorleviaApp.processInputs(newArray, key, transId);
                }

                // The body carries TransID, Fields, ServiceID, PaymentMethod and Lang, plus QRID
                // when it is present.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("TransID", transId);
                jsonObject.put("Fields", processedFields);
                if (GoNoInquery) {
                    jsonObject.put("ServiceID", getIntent().getStringExtra("ServiceID"));
                } else {
                    jsonObject.put("ServiceID", getIntent().getStringExtra("inqServiceID"));
                }
                jsonObject.put("PaymentMethod", getIntent().getStringExtra("PaymentMethod"));
                jsonObject.put("Lang", LanguageHelper.getLanguage());
                // QRID is added only when the extra is non-empty; a missing extra throws and
                // nothing is sent.
                if (!getIntent().getStringExtra("QRID").equals("")) {
                    jsonObject.put("QRID", getIntent().getStringExtra("QRID"));
                }
                // The request runs asynchronously; go returns at once, and all further work
                // happens in the two callbacks below.
                ApiClient.request(true, "Trans", jsonObject, this, new ApiClient.ApiCallback2() {
                    @Override
                    public void onError(VolleyError error) {
                        try {
                            // A 401 sends the user to SigningActivity in a fresh task. A null
                            // error or networkResponse is caught here. The connection-error
                            // toast still shows in every case, including after a 401.
                            if (error.networkResponse.statusCode == 401) {
                                ToastHelper.makeToast(IpinActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ToastHelper.makeToast(IpinActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.e("response i pin", jsonObject.toString());
                        // ServiceID is set here for both paths; on the inquiry path it is set
                        // again later with the same value.
                        Intent i = new Intent(IpinActivity.this, ResultActivity.class).putExtra("ServiceID", IpinActivity.this.getIntent().getStringExtra("ServiceID"));
                        try {
                            // Balances are adjusted only when Status is true. A missing Status or
                            // Infos makes the handler throw an unchecked exception, so
                            // ResultActivity is not opened.
                            if (jsonObject.getBoolean("Status")) {
                                String amount = "";
                                // Uses the first Infos key, in iteration order, that contains
                                // either of the two amount labels. If none matches, amount stays
                                // "", and the parse below fails inside the per-card catch, so no
                                // balance changes.
                                Iterator<String> it = jsonObject.getJSONObject("Infos").keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    Log.e("key tow", key);
                                    if (key.contains("Amount") || key.contains("المبلغ")) {
                                        amount = jsonObject.getJSONObject("Infos").getString(key);
                                        break;
                                    }
                                }
                                // Deduct the paid amount from the balance of the saved card that was used
                                JSONObject cardsJson = TorleviaApp.loadCard(TorleviaApp.getPref("ID", IpinActivity.this), IpinActivity.this);
                                Iterator<String> itr = cardsJson.keys();
                                while (itr.hasNext()) {
                                    String key = itr.next();
                                    try {
                                        JSONObject cardJson = cardsJson.getJSONObject(key);
                                        String pan = cardJson.getString("pan").replaceAll(" ", "");
                                        if (pan.equals(getIntent().getStringExtra("pan").replaceAll(" ", ""))) {
                                            // A card whose balance is 0.0 is left unchanged.
                                            // Otherwise, for example, last_balance 100.0 with
                                            // amount "25" stores the string "75.0" and saves the
                                            // card.
                                            if (cardJson.getDouble("last_balance") != 0.0d) {
                                                cardJson.put("last_balance", String.valueOf(cardJson.getDouble("last_balance") - Double.parseDouble(amount)));
                                                TorleviaApp.saveCard(cardJson, IpinActivity.this);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                        // Only the inquiry path forwards key, PaymentMethod and the field list to
                        // ResultActivity.
                        if (!GoNoInquery) {
                            i.putExtra("key", getIntent().getStringExtra("key"));
                            i.putExtra("ServiceID", getIntent().getStringExtra("ServiceID"));
                            i.putExtra("PaymentMethod", getIntent().getStringExtra("PaymentMethod"));
                            try {
                                // Infos must exist and must not be the literal string "null". If
                                // it holds "##AMOUNT##", that value goes into the first field
                                // whose DataType is 1, and only that one.
                                if (jsonObject.has("Infos") && !jsonObject.getString("Infos").equals("null")) {
                                    JSONObject jobj = jsonObject.getJSONObject("Infos");
                                    if (jobj.has("##AMOUNT##")) {
                                        for (int index = 0; index < fieldsArray.length(); index++) {
                                            if (fieldsArray.getJSONObject(index).getInt("DataType") == 1) {
                                                JSONObject jobj2 = fieldsArray.getJSONObject(index);
                                                jobj2.put("Value", jobj.getString("##AMOUNT##"));
                                                fieldsArray.put(index, jobj2);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            i.putExtra("Fields", fieldsArray.toString());
                        }
                        // Stores the response's Guid as the new "Guid" preference; if the response
                        // has no Guid, the old value stays.
                        try { TorleviaApp.savePreference("Guid",jsonObject.getString("Guid"),IpinActivity.this);  }catch (Exception pref){
                            pref.printStackTrace();
                        }
                        i.putExtra("GoNoInquery", GoNoInquery);
                        i.putExtra("response", jsonObject.toString());
                        Log.e("response 2", jsonObject.toString());
                        i.putExtra("inqServiceName", getIntent().getStringExtra("inqServiceName"));
                        i.putExtra("name", getIntent().getStringExtra("name"));
                        i.putExtra("code", getIntent().getStringExtra("code"));
                        i.putExtra("image", getIntent().getStringExtra("image"));
                        i.putExtra("QRID", getIntent().getStringExtra("QRID"));
                        i.putExtra("QRPhone", getIntent().getStringExtra("QRPhone"));
                        i.putExtra("QRName", getIntent().getStringExtra("QRName"));
                        // The TransID sent in this request, not the Guid just saved.
                        i.putExtra("InquiryTransID", transId);
                        startActivity(i);
                        finish();

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipin);
        // Zero is kept as a local variable because only its click listener is needed after this
        // point.
        AppButton otpZero = findViewById(R.id.otpZero);
        otpOne = findViewById(R.id.otpOne);
        otpTwo = findViewById(R.id.otpTow);
        otpThree = findViewById(R.id.otpThree);
        otpFour = findViewById(R.id.otpFour);
        otpFive = findViewById(R.id.otpFive);
        otpSix = findViewById(R.id.otpSix);
        otpSeven = findViewById(R.id.otpSeven);
        otpEight = findViewById(R.id.otpEight);
        otpNine = findViewById(R.id.otpNine);
        otpBackspace = findViewById(R.id.otpX);
        goButton = findViewById(R.id.otpGo);
        pinDot1 = findViewById(R.id.one);
        pinDot2 = findViewById(R.id.two);
        pinDot3 = findViewById(R.id.three);
        pinDot4 = findViewById(R.id.four);
        // All digit keys and backspace share setPin and are told apart only by their view tag, so
        // each tag must be a digit or "x".
        otpZero.setOnClickListener(this::setPin);
        otpOne.setOnClickListener(this::setPin);
        otpTwo.setOnClickListener(this::setPin);
        otpThree.setOnClickListener(this::setPin);
        otpFour.setOnClickListener(this::setPin);
        otpFive.setOnClickListener(this::setPin);
        otpSix.setOnClickListener(this::setPin);
        otpSeven.setOnClickListener(this::setPin);
        otpEight.setOnClickListener(this::setPin);
        otpNine.setOnClickListener(this::setPin);
        otpBackspace.setOnClickListener(this::setPin);
        goButton.setOnClickListener(this::go);
    }

    // The "x" key removes the last digit; any other key appends its tag as a digit.
    public void setPin(View view) {
        ImageView dot;
        // Clears the dot at the current count before removing the last digit; with three digits,
        // pinDot3 is emptied and the size drops to 2. An empty PIN is left as it is.
        if (view.getTag().toString().equals("x")) {
            if (pinDigits.size() > 0) {
                switch(pinDigits.size()) {
                case 1:
                    dot = pinDot1;
                    setDotImage(dot, R.drawable.dot);
                    break;
                case 2:
                    dot = pinDot2;
                    setDotImage(dot, R.drawable.dot);
                    break;
                case 3:
                    dot = pinDot3;
                    setDotImage(dot, R.drawable.dot);
                    break;
                case 4:
                    dot = pinDot4;
                    setDotImage(dot, R.drawable.dot);
                    break;
                default:
                }

                pinDigits.remove(pinDigits.size() - 1);
            }
        } else if (pinDigits.size() < 4) {
            pinDigits.add(view.getTag().toString());
            // The new size picks the dot to fill; the second digit fills pinDot2.
            switch(pinDigits.size()) {
            case 1:
                dot = pinDot1;
                break;
            case 2:
                dot = pinDot2;
                break;
            case 3:
                dot = pinDot3;
                break;
            case 4:
                dot = pinDot4;
                break;
            default:
                return;
            }

            setDotImage(dot, R.drawable.dotfull);
        }

    }
}
