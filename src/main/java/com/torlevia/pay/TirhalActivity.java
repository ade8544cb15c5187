/*
 * Runs a screen for paying a Tirhal service by card. onCreate builds the form from saved
 * preferences, then starts fetchSetup, which retries every 5 seconds until it saves the inquiry
 * URL, a link and the service list, and then rebuilds the form. Submitting the form validates
 * every field and sends an inquiry request, and its response opens a confirmation dialog and
 * stores processId. Confirming shows a four-digit PIN pad, whose go button sends the RSA-encrypted
 * PIN, processId and card data, then opens ResultActivity. While that payment request is in
 * flight, inputEnabled blocks both a second send and going back.
 */
package com.torlevia.pay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlevia.pay.views.AppAutoCompleteEditText;
import com.torlevia.pay.views.AppButton;
import com.torlevia.pay.views.AppEditText;
import com.google.android.material.textfield.TextInputLayout;

import helpers.ApiClient;
import helpers.ExpiryDatePickerDialog;
import utils.LanguageHelper;

import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;


import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.SearchItemAdapter;

import cards.CardData;

import com.bumptech.glide.Glide;

import toast.ToastHelper;

public class TirhalActivity extends AppCompatActivity
{
    private AppAutoCompleteEditText panInput;
    private AppEditText expiryInput, idInput, amountInput;
    private TextInputLayout panLayout, expiryLayout, amountLayout, idLayout;
    private Spinner serviceSpinner;
    /**
     * The card form and the PIN pad are two screens, and only one is visible at a time: onConfirm
     * shows the pad and showCardEntry shows the form again.
     */
    private ScrollView cardEntryView, pinView;

    private ImageView pinDot1, pinDot2, pinDot3, pinDot4;
    /**
     * Holds the entered PIN digits as strings in order, never more than four; when the list
     * reaches size n, dot n is drawn full.
     */
    private final ArrayList pinDigits = new ArrayList();
    /**
     * Set false when a payment is sent and back to true in every outcome of that send;
     * submitPayment and onBackPressed do nothing while it is false.
     */
    private boolean inputEnabled = true;

    /**
     * serviceType is set by validateService; processId comes from the inquiry response, is cleared
     * on each new inquiry and is sent with the payment.
     */
    private String serviceType = "", processId = "";
    /**
     * Parallel lists indexed by spinner position: index 0 is the prompt label paired with an empty
     * value, so that selecting it fails validateService.
     */
    private final List serviceValues = new ArrayList(),
    serviceLabels = new ArrayList();
    private ImageView serviceTypeIcon;

    /**
     * Finds the pad views and routes every key to onPinKeyPressed, which reads the key's tag (a
     * digit, or "x" for delete); key1 goes through onDigitKeyClick, which forwards to it. The go
     * image triggers submitPayment.
     */
    private void bindPinPad() {
        pinView = findViewById(R.id.ipin);
        final AppButton key0 = findViewById(R.id.iotpZero);
        final AppButton key1 = findViewById(R.id.iotpOne);
        final AppButton key2 = findViewById(R.id.iotpTow);
        final AppButton key3 = findViewById(R.id.iotpThree);
        final AppButton key4 = findViewById(R.id.iotpFour);
        final AppButton key5 = findViewById(R.id.iotpFive);
        final AppButton key6 = findViewById(R.id.iotpSix);
        final AppButton key7 = findViewById(R.id.iotpSeven);
        final AppButton key8 = findViewById(R.id.iotpEight);
        final AppButton key9 = findViewById(R.id.iotpNine);
        final AppButton key10 = findViewById(R.id.iotpX);
        final ImageView pinGo = findViewById(R.id.ipinGo);
        pinDot1 = findViewById(R.id.ione);
        pinDot2 = findViewById(R.id.itwo);
        pinDot3 = findViewById(R.id.ithree);
        pinDot4 = findViewById(R.id.ifour);
        key0.setOnClickListener(this::onPinKeyPressed);
        key1.setOnClickListener(this::onDigitKeyClick);
        key2.setOnClickListener(this::onPinKeyPressed);
        key3.setOnClickListener(this::onPinKeyPressed);
        key4.setOnClickListener(this::onPinKeyPressed);
        key5.setOnClickListener(this::onPinKeyPressed);
        key6.setOnClickListener(this::onPinKeyPressed);
        key7.setOnClickListener(this::onPinKeyPressed);
        key8.setOnClickListener(this::onPinKeyPressed);
        key9.setOnClickListener(this::onPinKeyPressed);
        key10.setOnClickListener(this::onPinKeyPressed);
        pinGo.setOnClickListener(v -> submitPayment());
    }

    /**
     * Can run twice, once from onCreate and again after fetchSetup succeeds; it re-finds the
     * views, re-attaches listeners and refills the fields from saved preferences. The service
     * lists are only appended to, so a caller must clear them before calling it again.
     */
    private void initCardForm() {
        cardEntryView = findViewById(R.id.cardentry);
        pinView = findViewById(R.id.ipin);
        final LinearLayout submitButton = findViewById(R.id.showipin);
        submitButton.setOnClickListener(this::onSubmitClick);
        panLayout = findViewById(R.id.panInputLayout);
        expiryLayout = findViewById(R.id.exInputLayout);
        idLayout = findViewById(R.id.idInputLayout);
        amountLayout = findViewById(R.id.amountInputLayout);
        idInput = findViewById(R.id.tirhalid);
        amountInput = findViewById(R.id.amount);
        amountInput.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            public void afterTextChanged(final Editable s) {
                // Reformat with thousands separators without re-triggering this watcher
                if (s.toString().length() > 3) {
                    // The listener is removed first so that setText does not call afterTextChanged
                    // again and loop.
                    amountInput.removeTextChangedListener(this);
                    // Commas are stripped before formatting, so "1,2345" becomes "12345" and is
                    // then regrouped.
                    amountInput.setText(TorleviaApp.formatAmount(s.toString().replaceAll(",", "")));
                    // setText moves the caret to the start, so it is put back at the end for
                    // typing to continue.
                    amountInput.setSelection(Objects.requireNonNull(amountInput.getText()).toString().length());
                    amountInput.addTextChangedListener(this);
                }
            }
        });
        panInput = findViewById(R.id.cardpan);
        expiryInput = findViewById(R.id.cardex);

        // Expiry is never typed: without focus, a tap opens the month picker through the click
        // listener.
        expiryInput.setFocusable(false);
        expiryInput.setOnClickListener(this::showExpiryPicker);

        // A saved value of "#" is treated as nothing saved, so the field is left empty; the id,
        // PAN and expiry saved by the last valid inquiry are restored here.
        String Tirhal_ID = TorleviaApp.getPref("Tirhal_ID", this);
        if(!Tirhal_ID.equals("#"))
        {
            idInput.setText(Tirhal_ID);
        }
        String Tirhal_Pan = TorleviaApp.getPref("Tirhal_Pan", this);
        if(!Tirhal_Pan.equals("#"))
        {
            panInput.setText(Tirhal_Pan);
        }
        // Must come before the adapter is built, because the adapter is given the cards list that
        // loadCards fills.
        loadCards();
        final SearchItemAdapter searchItemAdapter = new SearchItemAdapter(this, R.layout.card_item, cards);
        panInput.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // A threshold of 1 shows saved-card suggestions after the first typed character.
        panInput.setThreshold(1);
        panInput.setAdapter(searchItemAdapter);
        panInput.setOnItemClickListener(this::onCardSuggestionSelected);
        String Tirhal_Ex = TorleviaApp.getPref("Tirhal_Ex", this);
        if(!Tirhal_Ex.equals("#"))
        {
            expiryInput.setText(Tirhal_Ex);
        }
        serviceSpinner = findViewById(R.id.servicetype);
        serviceLabels.add(getString(R.string.selectServiceType));
        serviceValues.add("");
        try {
            // The saved service list is a JSON array of objects with "ar", "en" and "val"; the
            // label is taken in Arabic or English by the current language. Any error stops the
            // loop and is only logged.
            String Tirhal_services = TorleviaApp.getPref("tirhal_setup_services", this);
            if(!Tirhal_services.equals("#"))
            {
                JSONArray response = new JSONArray(Tirhal_services);
                for (int i = 0; i < response.length(); i++) {
                    if( LanguageHelper.getLanguage().equalsIgnoreCase("ar"))
                        serviceLabels.add(response.getJSONObject(i).getString("ar"));
                    else
                        serviceLabels.add(response.getJSONObject(i).getString("en"));
                    serviceValues.add(response.getJSONObject(i).getString("val"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, serviceLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(adapter);
        serviceTypeIcon = findViewById(R.id.serviceType);
        // Whatever the item, the icon is set to the same drawable with no padding.
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                final String selected = arg0.getItemAtPosition(arg2).toString();
                serviceTypeIcon.setImageResource(R.drawable.trihal);
                serviceTypeIcon.setPadding(0,0,0,0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        bindPinPad();
        final AppButton Did = findViewById(R.id.did);
        // The button opens the link from the setup response through openDidLink.
        Did.setOnClickListener(this::openDidLink);
    }

    /**
     * Success path of the inquiry: the progress dialog is closed before the confirmation is built
     * from the response.
     */
    private void onInquiryResponse(final ProgressDialog progressDialog, final JSONObject result)
    {
        progressDialog.dismiss();
        showConfirmation(result);
    }

    /**
     * Picks the message by failure kind: an unknown host means the service domain is down;
     * otherwise the HTTP status decides, with 400 for a wrong service, 500 for a wrong Tirhal id
     * and any other code giving a connection toast. Any exception while building the dialogs ends
     * in that same toast.
     */
    private void showInquiryError(final ProgressDialog progressDialog, final VolleyError error)
    {
        error.printStackTrace();
        progressDialog.dismiss();
        try {
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            alertBuilder.setIconAttribute(android.R.attr.alertDialogIcon).setNegativeButton(getString(R.string.okay), null);
            Dialog dialog1;
            if (error.getCause() != null && error.getCause() instanceof UnknownHostException) {
                alertBuilder.setTitle(R.string.tirhal).setMessage(R.string.tirhal_domain_down);
                dialog1 = alertBuilder.create();
                dialog1.setCanceledOnTouchOutside(true);
                dialog1.show();
            } else {
                switch (error.networkResponse.statusCode)
                {
                    case 400:
                        alertBuilder.setTitle(R.string.tirhal_service).setMessage(R.string.tirhal_service_incorrect);
                        dialog1 = alertBuilder.create();
                        dialog1.setCanceledOnTouchOutside(true);
                        dialog1.show();
                        break;
                    case 500:
                        alertBuilder.setTitle(R.string.tirhalid).setMessage(R.string.tirhalid_error);
                        dialog1 = alertBuilder.create();
                        dialog1.setCanceledOnTouchOutside(true);
                        dialog1.show();
                        break;
                    default:
                        ToastHelper.makeToast(this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                        return;
                }
            }
        }catch (Exception e)
        {
            ToastHelper.makeToast(this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Positive button of the confirmation dialog; it only swaps screens and leaves any digits
     * already entered on the pad.
     */
    private void onConfirm(final DialogInterface dialogInterface, final int i) {
        cardEntryView.setVisibility(View.GONE);
        pinView.setVisibility(View.VISIBLE);
    }

    private void onDigitKeyClick(final View v) {
        onPinKeyPressed(v);
    }

    private void onSubmitClick(final View v) {
        submitInquiry();
    }

    /**
     * cal is now moved to day 1 of this month; the picked month is tested as its day 2, so the
     * current month passes (the 2nd is after the 1st) and last month fails with a toast. Calendar
     * months start at 0, so year 2027 with month 2 formats as "27/03" under "yy/MM".
     */
    private void onExpiryDatePicked(final DatePicker view, final int year, final int month, final int day) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yy/MM", Locale.US);
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 2);
        if (calendar.after(cal)) {
            expiryInput.setText(dateFormatter.format(calendar.getTime()));
        } else {
            Toast.makeText(view.getContext(), getString(R.string.expired), Toast.LENGTH_LONG).show();
        }
    }

    private void showExpiryPicker(final View view) {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date; only year and month of the choice are used.
        final ExpiryDatePickerDialog datePickerDialog = new ExpiryDatePickerDialog(view.getContext(), 2, this::onExpiryDatePicked, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Only month and year are needed for a card expiry
        datePickerDialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        datePickerDialog.show();
    }

    private void onCardSuggestionSelected(final AdapterView<?> av, final View v, final int i, final long i1) {
        // Fills the expiry with the selected saved card's value: i is the row in the filtered list.
        expiryInput.setText(((CardData) panInput.getAdapter().getItem(i)).expiry);
    }

    /**
     * Saved cards as CardData, filled by loadCards and shown as PAN suggestions.
     */
    ArrayList cards;

    private void openDidLink(final View v) {
        // Opens the link saved under "tirhal_setup_did" by fetchSetup, once it has come.
        String did = TorleviaApp.getPref("tirhal_setup_did", this);
        if (!did.equals("#"))
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(did)));
    }

    /**
     * Only when the view takes focus is the soft keyboard asked to stay visible.
     */
    private void focusView(final View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Tag "x" deletes: the dot to empty is the one matching the size before removal, so with three
     * digits dot 3 is emptied and the third digit is dropped, and with none nothing happens. Any
     * other tag is appended only while fewer than four digits are held, so a fifth press is
     * ignored.
     */
    private void onPinKeyPressed(final View v) {
        if (v.getTag().toString().equals("x")) {
            if (pinDigits.size() > 0) {
                switch (pinDigits.size()) {
                    case 1:
                        setDotImage(pinDot1, R.drawable.dot);
                        break;
                    case 2:
                        setDotImage(pinDot2, R.drawable.dot);
                        break;
                    case 3:
                        setDotImage(pinDot3, R.drawable.dot);
                        break;
                    case 4:
                        setDotImage(pinDot4, R.drawable.dot);
                        break;
                    default:
                        break;
                }
                pinDigits.remove(pinDigits.size() - 1);
            }
        }
        else if (pinDigits.size() < 4) {
            pinDigits.add(v.getTag().toString());
            switch (pinDigits.size()) {
                case 1:
                    setDotImage(pinDot1, R.drawable.dotfull);
                    break;
                case 2:
                    setDotImage(pinDot2, R.drawable.dotfull);
                    break;
                case 3:
                    setDotImage(pinDot3, R.drawable.dotfull);
                    break;
                case 4:
                    setDotImage(pinDot4, R.drawable.dotfull);
                    break;
                default:
                    break;
            }
        }
    }

    private void setDotImage(final ImageView view, final int drawableKey) {
        // The same drawable is used as image, placeholder and error image, so the dot looks the
        // same in every load state.
        Glide.with(this)
                .load(drawableKey)
                .placeholder(drawableKey)
                .error(drawableKey)
                .into(view);
    }

    /**
     * Commas are stripped before parsing, so "1,500" gives 1500 and passes. Text that does not
     * parse leaves amount at 0, and like "0.5" it fails the rule that amount must be at least 1.
     */
    private boolean validateAmount() {
        boolean valid = false;
        double amount = 0;
        if (!amountInput.getText().toString().trim().isEmpty()) {
            try {
                amount = Double.parseDouble(amountInput.getText().toString().trim().replaceAll(",", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (amount < 1) {
                amountLayout.setError(getString(R.string.pleasecheck));
                focusView(amountInput);
            } else {
                valid = true;
                amountLayout.setErrorEnabled(false);
            }
        } else {
            amountLayout.setError(getString(R.string.pleasecheck));
            focusView(amountInput);
        }
        return valid;
    }

    private boolean validateExpiry() {
        boolean valid = false;
        // Only emptiness is checked; the picker already rejects past months.
        if (expiryInput.getText().toString().trim().isEmpty()) {
            expiryLayout.setError(getString(R.string.cex));
            focusView(expiryInput);
        } else {
            valid = true;
            expiryLayout.setErrorEnabled(false);
        }
        return valid;
    }

    private boolean validatePan()
    {
        boolean valid = false;
        // The PAN passes only when it is neither invalid nor on the banned list; either check
        // failing shows the same error.
        if (!TorleviaApp.isInvalidPan(panInput.getText().toString(), this) && !TorleviaApp.isBannedCard(panInput.getText().toString(), this)) {
            valid = true;
            panLayout.setErrorEnabled(false);
        }
        else {
            panLayout.setError(getString(R.string.cpan));
            focusView(panInput);
        }
        return valid;
    }

    private boolean validateService()
    {
        boolean valid = false;
        // Sets serviceType as a side effect, and submitInquiry uses that value in its request.
        serviceType = (String)serviceValues.get(serviceSpinner.getSelectedItemPosition());
         if (serviceType.equals("")) {
             ToastHelper.makeToast(this, getString(R.string.selectServiceType), Toast.LENGTH_LONG).show();
        }
        else {
            valid = true;
        }
        return valid;
    }

    private boolean validateId() {
        boolean valid = false;
        if (idInput.getText().toString().trim().isEmpty()) {
            idLayout.setError(getString(R.string.tirhalmsg));
            focusView(idInput);
        } else {
            valid = true;
            idLayout.setErrorEnabled(false);
        }
        return valid;
    }

    /**
     * Clears processId so a value from an earlier inquiry is never sent. Each failing validator
     * calls focusView, and they run left to right, so the last failing field in the order id, PAN,
     * expiry, amount ends up with focus.
     */
    private void submitInquiry() {
        processId = "";
        // Non-short-circuit '&' so every field shows its own error
        if (validateId() & validatePan() & validateExpiry() & validateAmount() & validateService()) {
            try
            {
                hideKeyboard();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // Saved only after all checks pass, so the next visit is prefilled with the last
            // values that reached the server.
            TorleviaApp.savePreference("Tirhal_ID", idInput.getText().toString(), this);
            TorleviaApp.savePreference("Tirhal_Pan", panInput.getText().toString(), this);
            TorleviaApp.savePreference("Tirhal_Ex", expiryInput.getText().toString(), this);
            // Not cancelable; both onInquiryResponse and showInquiryError dismiss it.
            final ProgressDialog progDailog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.setTitle("");
            progDailog.setMessage(getString(R.string.loading));
            progDailog.show();
            final JSONObject json = new JSONObject();
            try {
                json.put("driverid", idInput.getText().toString().trim());
                json.put("pan", panInput.getText().toString().replaceAll(" ", "").trim());
                json.put("channel", "ExampleWallet");
                json.put("service_type", serviceType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Method 0 is a Volley GET to the inquiry URL saved by fetchSetup; driver id, PAN
            // without spaces, channel and service type go URL-encoded in the query string, and the
            // same values are also put in the JSON body.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(0, TorleviaApp.getPref("tirhal_setup_inquiry", this) + "?driverid=" + Uri.encode(idInput.getText().toString().trim()) + "&pan=" + Uri.encode(panInput.getText().toString().replaceAll(" ", "").trim()) + "&channel=ExampleWallet&service_type=" + Uri.encode(serviceType), json,
                    response -> onInquiryResponse(progDailog, (JSONObject) response)
            ,
                    error -> showInquiryError(progDailog, error))
            {
                @Override
                public Map getHeaders() {
                    final HashMap headers = new HashMap();
                    headers.put("Api-Token", "YOUR_API_TOKEN");
                    return headers;
                }
            };
            jsObjRequest.setRetryPolicy(ApiClient.RETRY_POLICY);
            ApiClient.queue(this).add(jsObjRequest);
        }
    }
    /**
     * Uses the focused view's window token; with nothing focused a new View is used in its place.
     */
    public void hideKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Back from the PIN pad to the form; the entered digits are kept.
     */
    private void showCardEntry() {
        pinView.setVisibility(View.GONE);
        cardEntryView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds cards from the saved card JSON for the user id in preferences. Each value must hold
     * "pan", "name" and "ex", and a card missing one is skipped; "type", "QRID" and "last_balance"
     * default to "P", "" and "0".
     */
    private void loadCards() {
        cards = new ArrayList();
        final JSONObject json = TorleviaApp.loadCard(TorleviaApp.getPref("ID", this), this);
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            final String card = i.next();
            try {
                final JSONObject info = json.getJSONObject(card);
                final CardData data = new CardData();
                data.imageId = R.drawable.kh;
                data.pan = info.getString("pan");
                data.name = info.getString("name");
                data.expiry = info.getString("ex");
                data.type = (info.has("type") ? info.getString("type") : "P");
                data.qrId = (info.has("QRID") ? info.getString("QRID") : "");
                data.lastBalance = info.has("last_balance") ? info.getString("last_balance") : "0";
                cards.add(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // RSA-encrypts the transaction id followed by the PIN; returns "****" on failure
    private String encryptPin(final String pin, final String key, final String transId) {
        // The plaintext is the transaction id with the PIN appended, so the same PIN encrypts
        // differently for each payment.
        final String tid_pin = transId + pin;

        // The key is a Base64 X.509 public key, and it is decoded without line breaks.
        byte[] publicBytes = Base64.decode(key, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = null;

        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        PublicKey pubKey = null;
        try {
            pubKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        Cipher cipher = null;
        byte[] encryptedBytes;
        String encrypted = null;
        try {
            // Uses PKCS#1 v1.5 padding; the result is Base64 with no line breaks, and any failure
            // here yields the "****" result.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            encryptedBytes = cipher.doFinal(tid_pin.getBytes());
            encrypted = new String(Base64.encode(encryptedBytes, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = "****";
        }
        return encrypted;
    }
    /**
     * On a network error, the request runs again after 5 seconds. A success response missing
     * "did", "inquiry" or "services" makes getString throw, and that also retries after 5 seconds,
     * so the loop ends only on a full response or once the activity is destroyed.
     */
    private void fetchSetup() {
        ApiClient.get(false, "TirhalSetup", new JSONObject()
        , this, new ApiClient.ApiCallback2() {
            // retries only while the screen is there
            private void retryFetch() {
                if (!isDestroyed()) {
                    fetchSetup();
                }
            }

            private void retrySave() {
                retryFetch();
            }

            @Override
            public void onError(final VolleyError error) {
                new Handler().postDelayed(() -> retryFetch(), 5000);
            }

            @Override
            public void onSuccess(final JSONObject json) {
                try {
                    // These three preferences feed openDidLink, submitInquiry and the service
                    // spinner.
                    TorleviaApp.savePreference("tirhal_setup_did", json.getString("did"), TirhalActivity.this);
                    TorleviaApp.savePreference("tirhal_setup_inquiry", json.getString("inquiry"), TirhalActivity.this);
                    TorleviaApp.savePreference("tirhal_setup_services", json.getString("services"), TirhalActivity.this);
                    // the form was built before the setup came: build it again with the service types
                    serviceLabels.clear();
                    // Both lists are cleared because initCardForm appends the prompt and the
                    // services to them.
                    serviceValues.clear();
                    initCardForm();
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler().postDelayed(() -> retrySave(), 5000);
                }
            }
        });
    }
    /**
     * Joins the digits into the PIN and sends the payment body: PAN without spaces, expiry without
     * the slash ("27/03" becomes "2703"), the encrypted PIN, the amount without commas, processId
     * from the inquiry, and a fresh lowercase UUID. The same UUID is sent as TransID and is also
     * the prefix of the encrypted PIN.
     */
    private void submitPayment()
    {
        // A tap on the go button does nothing until exactly four digits are entered, nor while a
        // payment is in flight.
        if (pinDigits.size() == 4 && inputEnabled) {
            String pin = "";
            for (int i = 0; i < pinDigits.size(); ++i) {
                pin += (String) pinDigits.get(i);
            }
            try {
                // Cleared before the request is built; it is set back to true in onError, at the
                // end of onSuccess and in the outer catch.
                inputEnabled = false;
                final JSONObject json = new JSONObject();
                    String transId = UUID.randomUUID().toString().toLowerCase();
                    json.put("Pan", panInput.getText().toString().replaceAll(" ", ""));
                    json.put("Ex", expiryInput.getText().toString().replaceAll("/", ""));
                    json.put("IPinBlock", encryptPin(pin, "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANx4gKYSMv3CrWWsxdPfxDxFvl+Is/0kc1dvMI1yNWDXI3AgdI4127KMUOv7gmwZ6SnRsHX/KAM0IPRe0+Sa0vMCAwEAAQ==", transId));
                    json.put("Amount", amountInput.getText().toString().replaceAll(",", ""));
                    json.put("proccessid", processId);
                    json.put("MobileVersion", "1");
                    json.put("TransID", transId);
                    json.put("Lang", LanguageHelper.getLanguage());
                ApiClient.request(false, "Tirhal", json, TirhalActivity.this, new ApiClient.ApiCallback2() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e("ours", "error");
                        inputEnabled = true;
                        Toast.makeText(TirhalActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // Adds the driver id to "Infos" under the localized Tirhal id label; a
                        // missing or "null" Infos is replaced by a new object first.
                        try {
                            JSONObject infos = new JSONObject();
                            if(json.has("Infos") && !json.getString("Infos").equals("null"))
                                infos = json.getJSONObject("Infos");
                            infos.put(getString(R.string.tirhalid), idInput.getText().toString());
                            json.put("Infos",infos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Hands the whole response to ResultActivity, along with the selected
                            // service label and the service drawable as Base64 PNG; this screen
                            // finishes before the result screen starts.
                            final Intent returnIntent = new Intent(TirhalActivity.this, ResultActivity.class);
                            returnIntent.putExtra("GoNoInquery", true);
                            returnIntent.putExtra("response", json.toString());
                            returnIntent.putExtra("name", serviceSpinner.getSelectedItem() + "");
                            returnIntent.putExtra("code", "TI");
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trihal);
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
                            returnIntent.putExtra("image", Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT));
                            returnIntent.putExtra("BackToHome", false);
                            returnIntent.putExtra("inqServiceName", "");
                            returnIntent.putExtra("QRID", "");
                            returnIntent.putExtra("QRPhone", "");
                            returnIntent.putExtra("QRName", "");
                            TirhalActivity.this.finish();
                            TirhalActivity.this.startActivity(returnIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TirhalActivity.this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                        }
                        inputEnabled = true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                inputEnabled = true;
                Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Only status "201" leads on: it builds an HTML message of service, optional name, Tirhal id
     * and amount, keeps "proccessid" for the payment and asks for confirmation. Any other status
     * shows an error toast, and a missing "status" ends in the connection toast.
     */
    private void showConfirmation(final JSONObject inquiryResult) {
        try {
            if (inquiryResult.getString("status").equals("201")) {
                String message = getString(R.string.service) + "<br/>";
                message = message + "<b>" + serviceSpinner.getSelectedItem() + "</b><br/><br/>";
                if (inquiryResult.has("name")) {
                    message = message + getString(R.string.name) + "</b><br/>";
                    message = message + "<b>" + TextUtils.htmlEncode(inquiryResult.getString("name")) + "</b><br/><br/>";
                }
                message = message + getString(R.string.tirhalid) + "</b><br/>";
                message = message + "<b>" + TextUtils.htmlEncode(idInput.getText().toString()) + "</b><br/><br/>";
                message = message + getString(R.string.Amount) + "<br/>";
                message = message + "<b>" + amountInput.getText().toString() + "</b>";
                if (inquiryResult.has("proccessid")) {
                    processId = inquiryResult.getString("proccessid");
                }
                AlertDialog.Builder build = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.sure)
                        .setPositiveButton(getString(R.string.confirm), (dialog, which) -> onConfirm(dialog, which))
                        .setNegativeButton(getString(R.string.cancel), null);
                // From API 24, the mode flag is passed to fromHtml; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    build.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    build.setMessage(Html.fromHtml(message));
                }

                Dialog dialog = build.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else {
                ToastHelper.makeToast(this, getString(R.string.tirhalerrormsg), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeToast(this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the override with the base context's configuration but keeps the override's uiMode,
     * so only the light or dark mode is taken from it.
     */
    @Override
    public void applyOverrideConfiguration(final Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            final int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(this.getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Ignored while a payment is in flight; from the PIN pad it goes back to the form instead of
     * leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (inputEnabled) {
            if (pinView.getVisibility() == View.VISIBLE) {
                showCardEntry();
            } else {
                super.onBackPressed();
            }
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_direct_pay);
        // The form is built first from cached preferences, so it works before setup arrives;
        // fetchSetup rebuilds it on success.
        initCardForm();
        fetchSetup();
    }
}
