/*
 * Collects and checks the input for one service before checkout or QR creation. onCreate wires the
 * screen, may ask for contacts access, and calls buildFieldViews, which makes rows for active
 * fields but keeps data types 6, 7 and 12 only as ids handed to CheckOutActivity. onDetailsClick
 * and validateAndSubmitQr both re-read each row by its fieldList index, normalise the text by data
 * type and test it. The first forwards a Fields JSON and the second sends a "QR" request through
 * ApiClient. Elapsed time since the LoginDate preference is checked on resume and before checkout,
 * and past sessionTimeoutSeconds the user is sent to SigningActivity.
 */
package com.torlevia.pay;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlevia.pay.views.AppAutoCompleteEditText;
import com.torlevia.pay.views.AppTextView;
import com.google.android.material.textfield.TextInputLayout;

import model.ContactEntry;

import forms.FormField;

import helpers.ApiClient;
import utils.LanguageHelper;
import helpers.GroupingTextWatcher;

import choices.ChoiceAdapter;
import choices.ChoiceItem;

import app.ui.NumberSearchAdapter;

import toast.ToastHelper;

import transform.CircleTransform;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form screen for one service. It builds input rows from the field list in the "feilds" extra,
 * checks them against each field's regex, and then either forwards them to CheckOutActivity or
 * sends them as a QR request. fieldRows holds each field's row, parallel to fieldList; a confirm
 * row sits in fieldsContainer right after the row it confirms.
 */
public class ServiceDetailsActivity extends AppCompatActivity {
    /**
     * Date rows are written as year-month-day; Locale.US keeps the digits ASCII whatever the
     * device language.
     */
    final SimpleDateFormat dateFormat;
    /**
     * Limit in seconds on the time since the LoginDate preference: 860 s is 14 min 20 s, and since
     * the check is delta > 860 on whole seconds, a gap of 861 s or more logs out.
     */
    private final int sessionTimeoutSeconds;
    /**
     * Registered from the instance initializer, so it exists before the activity starts, as the
     * result API requires; the granted flag goes to onContactsPermissionResult.
     */
    private final ActivityResultLauncher permissionLauncher;
    /**
     * One FormField per built row, in row order, so fieldRows.get(i) is the row of
     * fieldList.get(i); types 6, 7 and 12 and the confirm rows never enter it.
     */
    private final ArrayList<FormField> fieldList;
    private final ArrayList<View> fieldRows = new ArrayList<>();
    /**
     * Set in onCreate before buildFieldViews fills it; it holds every field row plus any confirm
     * rows, so its child indexes differ from fieldList indexes.
     */
    private LinearLayout fieldsContainer;
    /**
     * Ids read from data types 6, 7 and 12 in buildFieldViews and passed to CheckOutActivity as
     * extras; each stays null if the form has no field of that type, and a later field of the same
     * type overwrites an earlier one.
     */
    private String panFieldId;
    private String pinFieldId;
    private String expDateFieldId;
    /**
     * Algorithm of the type 7 field, passed on as the PinAlgorithm extra.
     */
    private String pinAlgorithm;
    /**
     * Inquiry field ids of those three fields, passed on in the _InqueryServiceFieldID extras.
     */
    private String panInquiryFieldId;
    private String pinInquiryFieldId;
    private String expDateInquiryFieldId;

    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fieldList = new ArrayList<>();
        sessionTimeoutSeconds = 860;
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onContactsPermissionResult(granted));
    }


    /**
     * Shows the session-expired toast and opens SigningActivity in a cleared task, so back cannot
     * return here; both timeout checks call it.
     */
    private void logoutToSigning() {
        ToastHelper.makeToast(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
        Intent i = new Intent(getApplicationContext(), SigningActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * The keyboard mode is set only when the view actually took focus; with several failing rows
     * each call moves focus, so the last failing one keeps it.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Opens this screen with the extras that onCreate, buildFieldViews and onDetailsClick read
     * back; the name goes in twice, as name and servicename. onCreate calls equals on QRID,
     * QRPhone and QRName, so callers pass empty strings, not null, when there is no QR data.
     */
    public static void start2(Activity context, String name, String code, String image, View view, View view1, String serviceID, String fields, String inquiryID, String key, String inquiryName, String paymentMethod, boolean fromQR, boolean finishCaller, String qRID, String qRPhone, String qRName) {
        Intent intent = new Intent(context, ServiceDetailsActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("code", code);
        intent.putExtra("image", image);
        intent.putExtra("service_id", serviceID);
        intent.putExtra("feilds", fields);
        intent.putExtra("servicename", name);
        intent.putExtra("inqServiceID", inquiryID);
        intent.putExtra("key", key);
        intent.putExtra("inqServiceName", inquiryName);
        intent.putExtra("PaymentMethod", paymentMethod);
        intent.putExtra("IsQR", fromQR);
        intent.putExtra("QRID", qRID);
        intent.putExtra("QRPhone", qRPhone);
        intent.putExtra("QRName", qRName);

        // From API 21 the two views are shared elements named by the transition strings; older
        // versions start without animation. finishCaller closes the calling activity after the
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context, Pair.create(view, context.getString(R.string.transition_card)), Pair.create(view1, context.getString(R.string.transition_avatar_border))).toBundle());
        } else {
            context.startActivity(intent);
        }

        if (finishCaller) {
            context.finish();
        }
    }

    /**
     * Builds the dropdown list for phone rows. It keeps contacts whose number fits the prefix set
     * of the current service_id, sorts them by name, adds the user's own number at the top and
     * then removes consecutive duplicate numbers. Service ids not listed keep every contact.
     */
    private List buildPhoneSuggestions() {
        ArrayList<ContactEntry> suggestions = new ArrayList<>();
        for (int i = 0; i < HomeActivity.contacts.size(); i++) {

            String phone = ((ContactEntry) HomeActivity.contacts.get(i)).getPhone();
            // requireNonNull throws if service_id is missing. Each contact goes through the
            // switch, and continue moves to the next contact, which is what the default branch
            // also reaches by falling out.
            switch (Objects.requireNonNull(getIntent().getStringExtra("service_id"))) {
                case "140ad309-7e7d-4c3e-a9f3-e93af17b2e6a":
                case "0bcb498f-de16-4f98-b0fe-1c7f2bc87d61":
                    // For either of the first two ids, a number starting 099 is kept and one
                    // starting 091 is dropped.
                    if (phone.startsWith("099") || phone.startsWith("093") || phone.startsWith("092")) {
                        suggestions.add((ContactEntry) HomeActivity.contacts.get(i));
                    }
                    continue;
                case "e5419299-95a6-410c-853c-b1b9920eb65d":
                case "207d1a16-63b9-4ad9-9190-1d92002e17a4":
                    if (phone.startsWith("01")) {
                        suggestions.add((ContactEntry) HomeActivity.contacts.get(i));
                    }
                    continue;
                case "2f846673-dd80-4554-9f89-a9f8bedea306":
                case "0f89fdc3-9bc6-46c3-8bf2-3ede38891450":
                    if (phone.startsWith("096") || phone.startsWith("091") || phone.startsWith("090")) {
                        suggestions.add((ContactEntry) HomeActivity.contacts.get(i));
                    }
                    continue;
                default:
                    // add all
                    suggestions.add((ContactEntry) HomeActivity.contacts.get(i));
            }


        }

        // Comparator.comparing needs API 24; below that the lambda uses compareByName, which gives
        // the same order.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Collections.sort(suggestions, Comparator.comparing(ContactEntry::getName));
        } else {
            Collections.sort(suggestions, (t, t1) -> compareByName(t, t1));
        }
        // The own number comes from the Phone preference with each +249 turned into 0, the same
        // local form loadContacts gives. The switch below uses the filter's prefix table to decide
        // whether it is offered, and it is inserted at index 0 after sorting, so it stays first.
        String myNumber = TorleviaApp.getPref("Phone", this).replace("+249", "0");
        // Add me first
        switch (Objects.requireNonNull(getIntent().getStringExtra("service_id"))) {
            case "140ad309-7e7d-4c3e-a9f3-e93af17b2e6a":
            case "0bcb498f-de16-4f98-b0fe-1c7f2bc87d61":
                if (myNumber.startsWith("099") || myNumber.startsWith("093") || myNumber.startsWith("092")) {
                    suggestions.add(0, new ContactEntry(myNumber, getString(R.string.my_number)));
                }
                break;
            case "e5419299-95a6-410c-853c-b1b9920eb65d":
            case "207d1a16-63b9-4ad9-9190-1d92002e17a4":
                if (myNumber.startsWith("01")) {
                    suggestions.add(0, new ContactEntry(myNumber, getString(R.string.my_number)));
                }
                break;
            case "2f846673-dd80-4554-9f89-a9f8bedea306":
            case "0f89fdc3-9bc6-46c3-8bf2-3ede38891450":
                if (myNumber.startsWith("096") || myNumber.startsWith("091") || myNumber.startsWith("090")) {
                    suggestions.add(0, new ContactEntry(myNumber, getString(R.string.my_number)));
                }
                break;
            default:
                suggestions.add(0, new ContactEntry(myNumber, getString(R.string.my_number)));
                break;
        }

        // remove duplicates
        Iterator<ContactEntry> iterator = suggestions.iterator();
        // Only neighbours are compared: an entry is removed when its phone equals the one just
        // before it. Example: own 0911, then A 0911, B 0922, C 0911 leaves own, B and C, because C
        // is not next to another 0911.
        String lastPhone = "";
        while (iterator.hasNext()) {
            ContactEntry contact = iterator.next();

            if (Objects.equals(contact.getPhone(), lastPhone)) {
                // Iterator.remove deletes without breaking the loop; lastPhone still takes the
                // removed entry's phone, which equals the previous one anyway.
                iterator.remove();
            }
            lastPhone = contact.getPhone();
        }
        return suggestions;
    }

    /**
     * Fills the static HomeActivity.contacts anew, one entry per contact, using the first phone
     * row only. It is called on the main thread from onCreate and on a ContactsLoaderThread after
     * a grant.
     */
    final void loadContacts() {
        // A new list replaces the old one first, so numbers from an earlier load are not carried
        // over.
        HomeActivity.contacts = new ArrayList();
        ContentResolver cr = getContentResolver();
        // Reads all columns of all contacts. A null or empty cursor skips the loop, and the cursor
        // is closed at the end if it exists.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    // One extra query per contact flagged as having a phone, selecting its phone
                    // rows by CONTACT_ID; only the first row is read.
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    // a contact with no phone row is skipped
                    if (!pCur.moveToNext()) {
                        pCur.close();
                        continue;
                    }
                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Hyphens become spaces and all spaces are then dropped, so "+249 91-23"
                    // becomes "+2499123".
                    phoneNo = phoneNo.replaceAll("-", " ");
                    phoneNo = phoneNo.replaceAll(" ", "");
                    // The three rewrites give one local form starting with 0. 249912 becomes 0912.
                    // 00249912 fails the first test because of its leading zeros and becomes 0912
                    // in the second. +249912 becomes 0912 in the third.
                    if (phoneNo.startsWith("249"))
                        phoneNo = "0" + phoneNo.substring(3);
                    if (phoneNo.startsWith("00249"))
                        phoneNo = "0" + phoneNo.substring(5);
                    if (phoneNo.startsWith("+249"))
                        phoneNo = "0" + phoneNo.substring(4);

                    HomeActivity.contacts.add(new ContactEntry(phoneNo, name));
                    pCur.close();
                }

            }
        }
        if (cur != null)
            cur.close();

    }

    /**
     * Case-sensitive String.compareTo on names; used as the sort comparator below API 24.
     */
    private static int compareByName(ContactEntry a, ContactEntry b) {
        return a.getName().compareTo(b.getName());
    }


    /**
     * Only a grant starts loading, on a ContactsLoaderThread rather than the main thread. Rows
     * already built got no adapter, so the new list serves later openings of this screen.
     */
    private void onContactsPermissionResult(Boolean isGranted) {
        if (isGranted)
            new ContactsLoaderThread(this).start();
    }

    /**
     * Asks the system for READ_CONTACTS; the answer comes back through permissionLauncher.
     */
    private void onAllowContactsClick(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Storing "true" makes the onCreate test for "#" fail from then on, so the contacts dialog is
     * not shown again.
     */
    private void onDenyContactsClick(DialogInterface dialog, int which) {
        TorleviaApp.savePreference("request_contacts", "true", this);
        dialog.dismiss();
    }

    /**
     * Checks the rows for a QR request. Empty rows are optional here: they are skipped with their
     * error cleared and left out of the payload. Every non-empty row is checked, so all failures
     * are marked at once, and only ID and Value pairs are sent, with at least one required.
     * QrRequestCallback receives the same JSON object that is sent.
     */
    private void validateAndSubmitQr(View view) {

        try {
            JSONArray fields_ = new JSONArray();

            boolean valid = true;

            for (int i = 0; i < fieldList.size(); i++) {
                View fieldView = fieldRows.get(i);

                AppAutoCompleteEditText tvText = fieldView.findViewById(R.id.tv_text);
                TextInputLayout textInputLayout = fieldView.findViewById(R.id.nameInputLayout);

                String value = tvText.getText().toString();

                if (fieldList.get(i).dataType == 4) {
                    // Spaces are stripped from type 4 rows, the ones given a GroupingTextWatcher,
                    // before matching and sending.
                    value = value.replaceAll(" ", "");
                }

                if (fieldList.get(i).dataType == 1) {
                    // Commas are removed from amounts, so text "1,500" is tested and sent as
                    // "1500".
                    value = value.replaceAll(",", "");
                } else if (fieldList.get(i).dataType == 15) {
                    try {
                        // Type 15 rows show an option key, which is swapped for that key's value:
                        // with Options {"Monthly":"M"}, the text "Monthly" is sent as "M". Text
                        // that is not a key, or bad Options JSON, leaves the value as typed.
                        JSONObject optionsJSON = new JSONObject((fieldList.get(i).options));
                        if (value != null && !value.equals("") && optionsJSON.has(value)) {
                            value = optionsJSON.get(value).toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (value == null || value.equals("")) {
                    textInputLayout.setErrorEnabled(false);
                    continue;
                }

                JSONObject field_ = new JSONObject();
                field_.put("ID", fieldList.get(i).id);
                field_.put("Value", value);
                fields_.put(field_);

                // Rows labelled New IPIN, in English or Arabic, skip the regex. They need exactly
                // 4 characters, and the confirm row must hold the same text.
                if (fieldList.get(i).name.equals("New IPIN") || fieldList.get(i).name.equals("الرقم السري الجديد")) {

                    // check
                    if (value.length() != 4) {
                        textInputLayout.setError(getString(R.string.pleasecheck));
                        focusAndShowKeyboard(tvText);
                        valid &= false;
                    } else {
                        // The confirm row is found by position, relying on buildFieldViews adding
                        // it directly after this row.
                        textInputLayout.setErrorEnabled(false);
                        valid &= true;

                        // check for ipin confirm
                        View fieldView2 = fieldsContainer.getChildAt(fieldsContainer.indexOfChild(fieldView) + 1);
                        AppAutoCompleteEditText tvText2 = fieldView2.findViewById(R.id.tv_text);
                        TextInputLayout textInputLayout2 = fieldView2.findViewById(R.id.nameInputLayout);
                        String value2 = tvText2.getText().toString();

                        if (value.equals(value2)) {
                            textInputLayout2.setErrorEnabled(false);
                            valid &= true; // check next field
                        } else {
                            textInputLayout2.setError(getString(R.string.pleasecheck));
                            focusAndShowKeyboard(tvText2);
                            valid &= false;
                        }
                    }
                } else {

                    // matches() requires the whole value to fit the regex. A malformed regex
                    // throws to the outer catch, which only prints the trace, so nothing is sent
                    // and no toast appears.
                    Pattern pattern = Pattern.compile(fieldList.get(i).regex);
                    Log.e("match is ", fieldList.get(i).regex + " is " + pattern.matcher(value).matches() + " data type " + fieldList.get(i).dataType);
                    if (!pattern.matcher(value).matches()) {
                        textInputLayout.setError(getString(R.string.pleasecheck));
                        focusAndShowKeyboard(tvText);
                        valid &= false;
                    } else {
                        textInputLayout.setErrorEnabled(false);
                        valid &= true;
                    }
                }
            }

            // valid stays true only if no checked row failed. An empty payload gets the atleastone
            // toast, and failures get the highlighted one.
            if (valid) {
                if (fields_.length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ServiceID", getIntent().getStringExtra("service_id"));
                    jsonObject.put("Fields", fields_);
                    // Lang goes to the server with the request; QrRequestCallback removes it
                    // before the object is encoded into the QR code.
                    jsonObject.put("Lang", LanguageHelper.getLanguage());

                    ApiClient.request(true, "QR", jsonObject, this, new QrRequestCallback(this, jsonObject));
                } else {
                    ToastHelper.makeToast(this, getString(R.string.atleastone), Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastHelper.makeToast(this, getString(R.string.highlighted), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * DatePicker gives a 0-based month, the same base Calendar.set uses, so the picked day is
     * formatted without adjustment.
     */
    private void onDatePicked(AppAutoCompleteEditText fieldViewTvText, DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        fieldViewTvText.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Click target for date rows: the dialog is built once in buildFieldViews and shown again on
     * each click.
     */
    private static void showDatePicker(DatePickerDialog datePickerDialog, View view) {
        datePickerDialog.show();
    }

    /**
     * which indexes optionsArray in the order the dialog lists it, so the option key is shown; it
     * becomes the option value only at submit.
     */
    private static void onOptionPicked(AppAutoCompleteEditText tvText, String[] optionsArray, DialogInterface dialog, int which) {
        dialog.dismiss();
        tvText.setText(optionsArray[which]);
    }

    private static void showOptionsPopup(final androidx.appcompat.app.AlertDialog alertDialog, View view2) {
        alertDialog.show();
    }

    /**
     * Fills the row with the saved value, not its title.
     */
    private static void onChoicePicked(ChoiceAdapter choiceAdapter, AppAutoCompleteEditText fieldViewTvText, DialogInterface dialog, int which) {
        fieldViewTvText.setText(((ChoiceItem) choiceAdapter.getItem(which)).value);
        dialog.dismiss();
    }

    private static void showOptionsPopupOnClick(final androidx.appcompat.app.AlertDialog alertDialog1, View view1) {
        alertDialog1.show();
    }


    /**
     * Builds the rows from the "feilds" JSON. Only fields with Status "A" are used, and types 6, 7
     * and 12 are recorded into the id fields without a row. Every other field becomes a FormField
     * and, when the inquiry rule admits it, a row set up by data type, followed by any confirm
     * row. A single try covers the loop, so a field missing a required key stops the build at that
     * field and keeps the rows added before it.
     */
    public void buildFieldViews() {
        // json
        String fieldsString = getIntent().getStringExtra("feilds");

        try {
            JSONArray fieldsArray = new JSONArray(fieldsString);

            String msg;

            // isArabic selects the NameAR and MsgAR keys. The saved inputs loaded next are keyed
            // by the ID preference and offered on rows of types 2, 4 and 14 that have no preset
            // Value.
            boolean isArabic = LanguageHelper.getLanguage().equals("ar");

            // show previously added inputs
            JSONObject inputs = TorleviaApp.loadInput(TorleviaApp.getPref("ID", this), this);

            Log.e("ours fields", fieldsArray.toString());
            for (int i = 0; i < fieldsArray.length(); i++) {
                if (!fieldsArray.getJSONObject(i).getString("Status").equals("A"))
                    continue;

                if (fieldsArray.getJSONObject(i).getInt("DataType") == 6) {
                    panFieldId = fieldsArray.getJSONObject(i).getString("id");
                    panInquiryFieldId = fieldsArray.getJSONObject(i).getString("InqServiceFieldID");
                    continue;
                } else if (fieldsArray.getJSONObject(i).getInt("DataType") == 7) {
                    pinFieldId = fieldsArray.getJSONObject(i).getString("id");
                    pinAlgorithm = fieldsArray.getJSONObject(i).getString("Algorithm");
                    pinInquiryFieldId = fieldsArray.getJSONObject(i).getString("InqServiceFieldID");
                    continue;
                } else if (fieldsArray.getJSONObject(i).getInt("DataType") == 12) {
                    expDateFieldId = fieldsArray.getJSONObject(i).getString("id");
                    expDateInquiryFieldId = fieldsArray.getJSONObject(i).getString("InqServiceFieldID");
                    continue;
                }

                // Message
                if (isArabic) {
                    // The hint message comes from MsgAR or MsgEN by UI language, and is empty when
                    // that key is absent.
                    if (!fieldsArray.getJSONObject(i).has("MsgAR")) {
                        msg = "";
                    } else {
                        msg = fieldsArray.getJSONObject(i).getString("MsgAR");
                    }
                } else {
                    if (!fieldsArray.getJSONObject(i).has("MsgEN")) {
                        msg = "";
                    } else {
                        msg = fieldsArray.getJSONObject(i).getString("MsgEN");
                    }
                }

                // add all fields as listed from the server
                FormField formField = new FormField(isArabic ? fieldsArray.getJSONObject(i).getString("NameAR") : fieldsArray.getJSONObject(i).getString("Name"), fieldsArray.getJSONObject(i).getInt("DataType"), fieldsArray.getJSONObject(i).getString("Regex"), fieldsArray.getJSONObject(i).getString("id"), fieldsArray.getJSONObject(i).getString("Algorithm"), fieldsArray.getJSONObject(i).getString("InqServiceFieldID"), fieldsArray.getJSONObject(i).has("Options") ? fieldsArray.getJSONObject(i).getString("Options") : "", msg);

                // with an inquiry service, skip fields that have no inquiry field id
                if (getIntent().getStringExtra("inqServiceID").equals("#") || !formField.inquiryFieldId.equals("#")) {
                    // Reached when inqServiceID is "#" (no inquiry service) or the field has a
                    // real inquiry field id; onDetailsClick appends the fields left out here with
                    // empty values. The FormField above needs Name or NameAR, DataType, Regex, id,
                    // Algorithm and InqServiceFieldID, and getString throws if one is missing;
                    // Options falls back to an empty string.
                    fieldList.add(formField);

                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated with the container to get layout params but not attached; it is
                    // added after the switch configures it.
                    LinearLayout fieldView = (LinearLayout) inflater.inflate(R.layout.details_item, fieldsContainer, false);
                    TextInputLayout textInputLayout = fieldView.findViewById(R.id.nameInputLayout);

                    textInputLayout.setHint(formField.name);

                    // check message
                    if (!msg.equals("")) {
                        TextView tvHint = fieldView.findViewById(R.id.hint);
                        tvHint.setText(msg);
                        tvHint.setVisibility(View.VISIBLE);
                    }

                    ImageView fieldViewIv = fieldView.findViewById(R.id.iconimage);

                    AppAutoCompleteEditText fieldViewTvText = fieldView.findViewById(R.id.tv_text);

                    ImageView myInputs = fieldView.findViewById(R.id.myinputs);

                    // Types not listed keep the layout's default input type and icon; 15 is the
                    // last case, so it needs no break.
                    switch (formField.dataType) {
                        case 1:
                            // amount
                            fieldViewIv.setImageResource(R.drawable.ic_monetization_on_black_24dp);
                            fieldViewTvText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                            fieldViewTvText.addTextChangedListener(new TextWatcher() {
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                // Once the text is longer than 3 characters, counting commas, the
                                // commas are removed and formatAmount rewrites it. The listener is
                                // detached during setText so the change does not re-enter this
                                // method, and the cursor is put back at the end.
                                public void afterTextChanged(Editable s) {
                                    if (s.toString().length() > 3) {
                                        fieldViewTvText.removeTextChangedListener(this);
                                        fieldViewTvText.setText(TorleviaApp.formatAmount(s.toString().replaceAll(",", "")));
                                        fieldViewTvText.setSelection(fieldViewTvText.getText().toString().length());
                                        fieldViewTvText.addTextChangedListener(this);
                                    }

                                }

                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });

                            // A preset Value fills the row and disables it; the other cases repeat
                            // this rule.
                            if (fieldsArray.getJSONObject(i).has("Value")) {
                                fieldViewTvText.setEnabled(false);
                                fieldViewTvText.setText(fieldsArray.getJSONObject(i).getString("Value"));
                            }
                            break;
                        case 2:
                            // New IPIN rows accept at most 4 characters in a hidden numeric field
                            // and offer no saved inputs; their confirm row is added after the
                            // switch.
                            if (formField.name.equals("New IPIN") || formField.name.equals("الرقم السري الجديد")) {
                                fieldViewTvText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                fieldViewTvText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                                fieldViewIv.setImageResource(R.drawable.ic_lock_black_24dp);
                            } else {
                                fieldViewIv.setImageResource(R.drawable.ic_info_black_24dp);
                                if (fieldsArray.getJSONObject(i).has("Value")) {
                                    fieldViewTvText.setEnabled(false);
                                    fieldViewTvText.setText(fieldsArray.getJSONObject(i).getString("Value"));
                                } else {
                                    showSavedInputs(inputs, formField, myInputs, fieldViewTvText);
                                }
                            }
                            break;
                        case 3:
                            // date picker
                            DatePickerDialog datePickerDialog;
                            // The picker opens on today's date and is built once per row.
                            Calendar calendar = Calendar.getInstance();
                            datePickerDialog = new DatePickerDialog(fieldViewTvText.getContext(), R.style.DatePicker, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    onDatePicked(fieldViewTvText, view, year, month, day);
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                            // The field is not focusable, so a tap opens the picker instead of the
                            // keyboard.
                            fieldViewTvText.setFocusable(false);
                            fieldViewTvText.setOnClickListener(v -> showDatePicker(datePickerDialog, v));
                            fieldViewIv.setImageResource(R.drawable.ic_date_range_black_24dp);
                            if (fieldsArray.getJSONObject(i).has("Value")) {
                                fieldViewTvText.setEnabled(false);
                                fieldViewTvText.setText(fieldsArray.getJSONObject(i).getString("Value"));
                            }
                            break;
                        case 4:
                            // phone
                            fieldViewIv.setImageResource(R.drawable.ic_looks_3_black_24dp);
                            fieldViewTvText.setInputType(InputType.TYPE_CLASS_PHONE);

                            // show contact suggestions when contacts are loaded
                            if (TorleviaApp.isKnownMerchantId(Objects.requireNonNull(getIntent().getStringExtra("service_id")))) {
                                // Suggestions need a service id accepted by
                                // TorleviaApp.isKnownMerchantId and contacts that are already
                                // loaded when the row is built; threshold 1 shows the dropdown
                                // after one character.
                                if (HomeActivity.contacts != null && !HomeActivity.contacts.isEmpty()) {
                                    List suggestions = buildPhoneSuggestions();
                                    // Create the adapter and set it to the AutoCompleteTextView
                                    NumberSearchAdapter adapter
                                            = new NumberSearchAdapter(
                                            this,
                                            android.R.layout.simple_dropdown_item_1line,
                                            suggestions);
                                    fieldViewTvText.setThreshold(1);
                                    fieldViewTvText.setAdapter(adapter);
                                }
                            }


                            // Only type 4 rows get this watcher, which matches the space stripping
                            // done for type 4 at submit.
                            fieldViewTvText.addTextChangedListener(new GroupingTextWatcher(null, 0));
                            if (fieldsArray.getJSONObject(i).has("Value")) {
                                fieldViewTvText.setEnabled(false);
                                fieldViewTvText.setText(fieldsArray.getJSONObject(i).getString("Value"));
                            } else {
                                showSavedInputs(inputs, formField, myInputs, fieldViewTvText);
                            }
                            break;
                        case 5:
                            // account
                            fieldViewIv.setImageResource(R.drawable.ic_payment_black_24dp);
                            // Account rows use the phone keypad but get no grouping watcher and no
                            // saved inputs.
                            fieldViewTvText.setInputType(InputType.TYPE_CLASS_PHONE);

                            if (fieldsArray.getJSONObject(i).has("Value")) {
                                fieldViewTvText.setEnabled(false);
                                fieldViewTvText.setText(fieldsArray.getJSONObject(i).getString("Value"));
                            }
                            break;
                        case 14:
                            // phone
                            fieldViewIv.setImageResource(R.drawable.ic_phone_black_24dp);
                            // Type 14 behaves like type 4 without the grouping watcher, so its
                            // text is submitted without space stripping.
                            fieldViewTvText.setInputType(InputType.TYPE_CLASS_PHONE);

                            // show contact suggestions when contacts are loaded
                            if (TorleviaApp.isKnownMerchantId(Objects.requireNonNull(getIntent().getStringExtra("service_id")))) {
                                if (HomeActivity.contacts != null && !HomeActivity.contacts.isEmpty()) {
                                    List suggestions = buildPhoneSuggestions();
                                    // Create the adapter and set it to the AutoCompleteTextView
                                    NumberSearchAdapter adapter
                                            = new NumberSearchAdapter(
                                            this,
                                            R.layout.simple_dropdown_item_1line,
                                            suggestions);
                                    fieldViewTvText.setThreshold(1);
                                    fieldViewTvText.setAdapter(adapter);
                                }
                            }

                            if (fieldsArray.getJSONObject(i).has("Value")) {
                                fieldViewTvText.setEnabled(false);
                                fieldViewTvText.setText(fieldsArray.getJSONObject(i).getString("Value"));
                            } else {
                                showSavedInputs(inputs, formField, myInputs, fieldViewTvText);
                            }
                            break;
                        case 15:
                            try {
                                fieldViewIv.setImageResource(R.drawable.ic_list_black_24dp);
                                ArrayList arrayList = new ArrayList<>();

                                // Options is a JSON object whose keys are the labels shown in the
                                // dialog and whose values are what gets submitted.
                                JSONObject optionsJSON = new JSONObject(formField.options);
                                String selectedOptionText = "";
                                final Iterator<String> iterator = optionsJSON.keys();
                                while (iterator.hasNext()) {
                                    final String key = iterator.next();
                                    arrayList.add(key);
                                    // A preset Value is an option value, so the matching key is
                                    // looked up for display: with {"Monthly":"M"} and Value "M"
                                    // the row shows "Monthly". If nothing matches, the disabled
                                    // row stays empty.
                                    if (fieldsArray.getJSONObject(i).has("Value") && optionsJSON.getString(key).equals(fieldsArray.getJSONObject(i).getString("Value"))) {
                                        selectedOptionText = key;
                                    }
                                }

                                // The keys are collected as Strings in iteration order, the same
                                // order setItems shows and onOptionPicked indexes.
                                String[] optionsArray = (String[]) arrayList.toArray(new String[arrayList.size()]);

                                Context context = fieldViewTvText.getContext();
                                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
                                builder.setTitle(formField.name);

                                builder.setItems(optionsArray, (dialog, which) -> onOptionPicked(fieldViewTvText, optionsArray, dialog, which));

                                androidx.appcompat.app.AlertDialog alertDialog = builder.create();

                                ListView listView = alertDialog.getListView();
                                listView.setDivider(new ColorDrawable(Color.GRAY)); // set color
                                // Gray dividers 3 pixels high between options.
                                listView.setDividerHeight(3); // set height

                                // As with date rows, the text is not focusable and a click opens
                                // the options dialog.
                                fieldViewTvText.setFocusable(false);
                                fieldViewTvText.setOnClickListener(v -> showOptionsPopup(alertDialog, v));

                                if (fieldsArray.getJSONObject(i).has("Value")) {
                                    fieldViewTvText.setEnabled(false);
                                    fieldViewTvText.setText(selectedOptionText);
                                }
                            } catch (Exception e) {
                                // Bad Options JSON leaves this row without a picker, but the row
                                // is still added below.
                                e.printStackTrace();
                            }
                    }


                    // Rows are added in fieldList order, with any confirm row following right
                    // after its field, which the validators read as the next child.
                    fieldsContainer.addView(fieldView);
                    fieldRows.add(fieldView);

                    // confirm ipin
                    if (formField.name.equals("New IPIN") || formField.name.equals("الرقم السري الجديد")) {
                        // The confirm row is not in fieldList, so it is only read as the child
                        // after its field's row during validation.
                        LinearLayout fieldViewConfirmIPin = (LinearLayout) inflater.inflate(R.layout.details_item, fieldsContainer, false);
                        TextInputLayout confirmLayout = fieldViewConfirmIPin.findViewById(R.id.nameInputLayout);
                        // Only the validators read this row, comparing it with the New IPIN row
                        // above; it uses the same 4-character hidden numeric input.
                        confirmLayout.setHint(getString(R.string.cipin));

                        ImageView fieldViewConfirmIPinIv = fieldViewConfirmIPin.findViewById(R.id.iconimage);
                        AppAutoCompleteEditText confirmText = fieldViewConfirmIPin.findViewById(R.id.tv_text);
                        confirmText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        fieldViewConfirmIPinIv.setImageResource(R.drawable.ic_lock_black_24dp);
                        confirmText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        fieldsContainer.addView(fieldViewConfirmIPin);
                    }
                    // confirm merchant account
                    if (!fieldsArray.getJSONObject(i).has("Value") && formField.id.equals("1ad48b6a-3ec4-4c65-9880-7ba4f61849dc")) {
                        // A row with that fixed field id gets a confirm row unless a preset Value
                        // fills it. onDetailsClick compares the two with spaces ignored;
                        // validateAndSubmitQr does not read this row.
                        LinearLayout fieldViewMerchantAccountConfirm = (LinearLayout) inflater.inflate(R.layout.details_item, fieldsContainer, false);
                        TextInputLayout confirmLayout = fieldViewMerchantAccountConfirm.findViewById(R.id.nameInputLayout);
                        confirmLayout.setHint(getString(R.string.confirm) + " " + formField.name);

                        ImageView fieldViewMerchantAccountConfirmatIv = fieldViewMerchantAccountConfirm.findViewById(R.id.iconimage);
                        AppAutoCompleteEditText confirmText = fieldViewMerchantAccountConfirm.findViewById(R.id.tv_text);
                        confirmText.setInputType(InputType.TYPE_CLASS_PHONE);
                        // Uses the same grouping watcher as type 4 rows, so both rows group the
                        // same way; the comparison removes spaces anyway.
                        confirmText.addTextChangedListener(new GroupingTextWatcher(null, 0));

                        fieldViewMerchantAccountConfirmatIv.setImageResource(R.drawable.ic_looks_3_black_24dp);
                        fieldsContainer.addView(fieldViewMerchantAccountConfirm);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Offers saved inputs whose value fully matches this field's regex. Each match becomes a
     * ChoiceItem with the saved title, value and key, and an entry without title or value is
     * skipped by the inner catch. With at least one match the myInputs icon appears and opens the
     * dialog built once here; with none, the icon keeps its layout visibility.
     */
    public void showSavedInputs(JSONObject inputs, FormField formField, ImageView myInputs, AppAutoCompleteEditText fieldViewTvText) {
        Pattern pattern = Pattern.compile(formField.regex);

        Iterator<String> keys = inputs.keys();
        ArrayList choices = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject input = inputs.getJSONObject(key);

                if (pattern.matcher(input.getString("value")).matches()) {
                    ChoiceItem choiceItem = new ChoiceItem();
                    choiceItem.title = input.getString("title");
                    choiceItem.value = input.getString("value");
                    choiceItem.key = key;
                    choices.add(choiceItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (choices.size() > 0) {

            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builder.setIcon(R.drawable.bico);
            builder.setTitle(getString(R.string.myInputs));

            ChoiceAdapter adapter = new ChoiceAdapter(this, choices);

            builder.setAdapter(adapter, (dialog, which) -> onChoicePicked(adapter, fieldViewTvText, dialog, which));


            androidx.appcompat.app.AlertDialog alertDialog1 = builder.create();

            myInputs.setVisibility(View.VISIBLE);
            myInputs.setOnClickListener(v -> showOptionsPopupOnClick(alertDialog1, v));
        }

    }

    /**
     * Keeps only the uiMode of the requested override and copies every other setting from the base
     * context's current configuration before passing it on; a null override is passed through
     * unchanged.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;

        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }


    /**
     * Calls the superclass back handling directly, which closes this screen.
     */
    public void onCloseClick(View view) {
        super.onBackPressed();
    }


    /**
     * Order matters: contacts may load before buildFieldViews so phone rows can get suggestions,
     * fieldsContainer is found before buildFieldViews fills it, and a form with no rows goes
     * straight to checkout.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_service_details);

        // name
        AppTextView textView = findViewById(R.id.tv_name);
        textView.setText(getIntent().getStringExtra("name"));

        // The your_ipin view is shown only for this one service id.
        if (Objects.equals(getIntent().getStringExtra("service_id"), "ccb4f8af-ebb5-458e-9335-2ffaaf364129")) {
            findViewById(R.id.your_ipin).setVisibility(View.VISIBLE);
        }


        FrameLayout qrframeLayout = findViewById(R.id.qrframeLayout);

        // The contacts prompt runs only for ids accepted by isKnownMerchantId while
        // request_contacts still holds "#"; onDenyContactsClick stores "true" to stop it.
        if (TorleviaApp.isKnownMerchantId(Objects.requireNonNull(getIntent().getStringExtra("service_id"))) && Objects.equals(TorleviaApp.getPref("request_contacts", this), "#")) {
            // ask for permission to access the contacts

            // check the permission itself before asking for it
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                        .setIcon(R.drawable.ic_lock_black_24dp)
                        .setTitle(getString(R.string.access_to_contacts))
                        .setMessage(getString(R.string.allow_access_to_contacts))
                        .setPositiveButton(R.string.yes, (dialog, which) -> onAllowContactsClick(dialog, which))
                        .setNegativeButton(R.string.do_not_ask_again, (dialog, which) -> onDenyContactsClick(dialog, which))
                        .show();
            } else {
                // read the contacts if the permission was granted before and they are not loaded yet
                if (HomeActivity.contacts == null) {
                    // With the permission already granted and no list yet, contacts load here on
                    // the main thread, before buildFieldViews reads them.
                    loadContacts();
                }
            }

        }


        // open qr
        if (getIntent().getBooleanExtra("IsQR", false)) {
            // The QR button works only when IsQR is true; otherwise it is hidden.
            qrframeLayout.setOnClickListener(v -> {
                this.validateAndSubmitQr(v);
            });
        } else {
            qrframeLayout.setVisibility(View.GONE);
        }


        fieldsContainer = findViewById(R.id.fieldsList);


        // image
        ImageView imageView = (ImageView) findViewById(R.id.avatar);
        // Glide loads the image extra through TorleviaApp.identity, shows the info icon while
        // loading and crops the result to a circle.
        Glide.with(this).load(TorleviaApp.identity(getIntent().getStringExtra("image"))).placeholder(R.drawable.ic_info_black_24dp).transform(new CircleTransform(this)).into(imageView);

        buildFieldViews();

        String QRID = getIntent().getStringExtra("QRID");
        String QRPhone = getIntent().getStringExtra("QRPhone");
        String QRName = getIntent().getStringExtra("QRName");

        // All three QR extras must be non-empty for the QR sender block to show.
        if (!QRID.equals("") && !QRPhone.equals("") && !QRName.equals("")) {
            LinearLayout qrinfos = findViewById(R.id.qrinfos);
            qrinfos.setVisibility(View.VISIBLE);

            AppTextView tvQRPhone = findViewById(R.id.qrphone);
            AppTextView tvQRUserName = findViewById(R.id.qrusername);
            tvQRPhone.setText(QRPhone);
            tvQRUserName.setText(QRName);
        }

        // no fields, goto Details Activity
        if (fieldList.size() == 0) {
            // No rows were built because every field was inactive, filtered or of type 6, 7 or 12.
            // Checkout starts at once through onDetailsClick, which ignores its view argument, and
            // this screen closes.
            onDetailsClick(null);

            finish();
        }


    }


    /**
     * Checks the session, then validates every row and starts CheckOutActivity with a Fields JSON.
     * Unlike the QR path, empty rows are tested against the regex as well, so an empty value fails
     * unless the regex accepts it.
     */
    public void onDetailsClick(View view) {
        // LoginDate must hold epoch milliseconds. The absolute gap in whole seconds is compared
        // with sessionTimeoutSeconds: 900,000 ms gives 900 s, which is over 860 and logs out.
        long session = Calendar.getInstance().getTimeInMillis();
        long oldSession = Long.parseLong(TorleviaApp.getPref("LoginDate", this));
        long delta = Math.abs(session - oldSession);
        delta = delta / 1000;

        // check timeout
        if (delta > sessionTimeoutSeconds) {
            logoutToSigning();
        } else {

            // The extras copy what start2 passed in, plus the ids of types 6, 7 and 12, which are
            // null when the form had none.
            Intent intent = new Intent(this, CheckOutActivity.class);
            intent.putExtra("ServiceID", getIntent().getStringExtra("service_id"));
            intent.putExtra("servicename", getIntent().getStringExtra("servicename"));
            intent.putExtra("inqServiceID", getIntent().getStringExtra("inqServiceID"));
            intent.putExtra("key", getIntent().getStringExtra("key"));
            intent.putExtra("inqServiceName", getIntent().getStringExtra("inqServiceName"));
            intent.putExtra("PaymentMethod", getIntent().getStringExtra("PaymentMethod"));
            intent.putExtra("name", getIntent().getStringExtra("name"));
            intent.putExtra("code", getIntent().getStringExtra("code"));
            intent.putExtra("image", getIntent().getStringExtra("image"));
            intent.putExtra("QRID", getIntent().getStringExtra("QRID"));
            intent.putExtra("QRPhone", getIntent().getStringExtra("QRPhone"));
            intent.putExtra("QRName", getIntent().getStringExtra("QRName"));

            intent.putExtra("PanFieldID", panFieldId);
            intent.putExtra("PinFieldID", pinFieldId);
            intent.putExtra("ExDateFieldID", expDateFieldId);
            intent.putExtra("PinAlgorithm", pinAlgorithm);

            intent.putExtra("Pan_InqueryServiceFieldID", panInquiryFieldId);
            intent.putExtra("Pin_InqueryServiceFieldID", pinInquiryFieldId);
            intent.putExtra("ExDate_InqueryServiceFieldID", expDateInquiryFieldId);


            JSONArray fields = new JSONArray();

            try {

                // An int used as a flag: each row applies &= 1 or &= 0, so one failure keeps it at
                // 0 while later rows are still checked and marked.
                int valid = 1; // true

                for (int i = 0; i < fieldList.size(); i++) {
                    View fieldView = fieldRows.get(i);
                    AppAutoCompleteEditText tvText = fieldView.findViewById(R.id.tv_text);


                    TextInputLayout textInputLayout = fieldView.findViewById(R.id.nameInputLayout);

                    String value = tvText.getText().toString();

                    if (fieldList.get(i).dataType == 1) {
                        value = value.replaceAll(",", "");
                    }


                    // Same normalisation as validateAndSubmitQr: commas off amounts, spaces off
                    // type 4, and option keys turned into values for type 15.
                    if (fieldList.get(i).dataType == 4) {
                        value = value.replace(" ", "");
                    } else if (fieldList.get(i).dataType == 15) {
                        try {
                            JSONObject optionsJSON = new JSONObject((fieldList.get(i).options));
                            if (value != null && !value.equals("") && optionsJSON.has(value)) {
                                value = optionsJSON.get(value).toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Each entry repeats the field's settings for CheckOutActivity and carries two
                    // forms of the input: for typed text "1,500", Value is "1500" and DisplayValue
                    // is "1,500".
                    JSONObject field = new JSONObject();
                    field.put("FieldID", fieldList.get(i).id);
                    field.put("DataType", fieldList.get(i).dataType);
                    field.put("Regex", fieldList.get(i).regex);
                    field.put("Options", fieldList.get(i).options);
                    field.put("Msg", fieldList.get(i).message);

                    field.put("Name", fieldList.get(i).name);
                    field.put("Algorithm", fieldList.get(i).algorithm);
                    field.put("InqServiceFieldID", fieldList.get(i).inquiryFieldId);
                    field.put("Value", value);

                    field.put("DisplayValue", tvText.getText().toString());


                    // Entries are collected before the check, but the array is only sent when
                    // every row passed.
                    fields.put(field);

                    if (fieldList.get(i).name.equals("New IPIN") || fieldList.get(i).name.equals("الرقم السري الجديد")) {

                        // check
                        if (value.length() != 4) {
                            textInputLayout.setError(getString(R.string.pleasecheck));
                            focusAndShowKeyboard(tvText);
                            valid &= 0;
                        } else {
                            textInputLayout.setErrorEnabled(false);
                            valid &= 1;

                            // check for ipin confirm
                            View fieldView2 = fieldsContainer.getChildAt(fieldsContainer.indexOfChild(fieldView) + 1);
                            AppAutoCompleteEditText tvText2 = fieldView2.findViewById(R.id.tv_text);
                            TextInputLayout textInputLayout2 = fieldView2.findViewById(R.id.nameInputLayout);
                            String value2 = tvText2.getText().toString();

                            if (value.equals(value2)) {
                                textInputLayout2.setErrorEnabled(false);
                                valid &= 1; // check next field
                            } else {
                                textInputLayout2.setError(getString(R.string.pleasecheck));
                                focusAndShowKeyboard(tvText2);
                                valid &= 0;
                            }
                        }
                    } else {

                        Pattern pattern = Pattern.compile(fieldList.get(i).regex);
                        Log.e("match is ", fieldList.get(i).regex + " is " + pattern.matcher(value).matches() + " data type " + fieldList.get(i).dataType);
                        if (!pattern.matcher(value).matches()) {
                            // The error text is the field's own message when it has one, else the
                            // generic pleasecheck string.
                            textInputLayout.setError(fieldList.get(i).message.equals("") ? getString(R.string.pleasecheck) : fieldList.get(i).message);
                            focusAndShowKeyboard(tvText);
                            valid &= 0;
                        } else {
                            textInputLayout.setErrorEnabled(false);
                            valid &= 1;

                            // validate confirm merchant wallet account
                            // (a preset account has no confirm row: the next child is then another field's row)
                            if (fieldList.get(i).id.equals("1ad48b6a-3ec4-4c65-9880-7ba4f61849dc") && fieldsContainer.getChildCount() > fieldsContainer.indexOfChild(fieldView) + 1
                                    && !fieldRows.contains(fieldsContainer.getChildAt(fieldsContainer.indexOfChild(fieldView) + 1))) {
                                // check for merchant account
                                View fieldView2 = fieldsContainer.getChildAt(fieldsContainer.indexOfChild(fieldView) + 1);
                                AppAutoCompleteEditText tvText2 = fieldView2.findViewById(R.id.tv_text);
                                TextInputLayout textInputLayout2 = fieldView2.findViewById(R.id.nameInputLayout);
                                String value2 = tvText2.getText().toString();

                                // Compared with all spaces removed, so grouped "0912 345" equals
                                // "0912345".
                                if (value.replaceAll(" ", "").equals(value2.replaceAll(" ", ""))) {
                                    textInputLayout2.setErrorEnabled(false);
                                    valid &= 1; // check next field
                                } else {
                                    textInputLayout2.setError(getString(R.string.pleasecheck));
                                    focusAndShowKeyboard(tvText2);
                                    valid &= 0;
                                }
                            }
                        }
                    }
                }

                if (valid == 1) {
                    // inquiry service: append the fields without an inquiry field id
                    if (!getIntent().getStringExtra("inqServiceID").equals("#")) {

                        // The test above needs the inqServiceID extra. The feilds JSON is parsed
                        // again, and the hidden fields are appended after the shown ones, using
                        // buildFieldViews' Status, type and message rules, with empty Value and
                        // DisplayValue.
                        String fieldsString = getIntent().getStringExtra("feilds");

                        try {
                            JSONArray fieldsArray = new JSONArray(fieldsString);
                            String msg;

                            boolean isArabic = LanguageHelper.getLanguage().equals("ar");

                            for (int i = 0; i < fieldsArray.length(); i++) {
                                if (!fieldsArray.getJSONObject(i).getString("Status").equals("A")) continue;


                                if (fieldsArray.getJSONObject(i).getInt("DataType") != 6 && fieldsArray.getJSONObject(i).getInt("DataType") != 7 && fieldsArray.getJSONObject(i).getInt("DataType") != 12 && fieldsArray.getJSONObject(i).getString("InqServiceFieldID").equals("#")) {

                                    if (isArabic) {
                                        if (!fieldsArray.getJSONObject(i).has("MsgAR")) {
                                            msg = "";
                                        } else {
                                            msg = fieldsArray.getJSONObject(i).getString("MsgAR");
                                        }
                                    } else {
                                        if (!fieldsArray.getJSONObject(i).has("MsgEN")) {
                                            msg = "";
                                        } else {
                                            msg = fieldsArray.getJSONObject(i).getString("MsgEN");
                                        }
                                    }

                                    // add all fields as listed from the server
                                    FormField formField = new FormField(isArabic ? fieldsArray.getJSONObject(i).getString("NameAR") : fieldsArray.getJSONObject(i).getString("Name"), fieldsArray.getJSONObject(i).getInt("DataType"), fieldsArray.getJSONObject(i).getString("Regex"), fieldsArray.getJSONObject(i).getString("id"), fieldsArray.getJSONObject(i).getString("Algorithm"), fieldsArray.getJSONObject(i).getString("InqServiceFieldID"), fieldsArray.getJSONObject(i).has("Options") ? fieldsArray.getJSONObject(i).getString("Options") : "", msg);

                                    JSONObject field = new JSONObject();
                                    field.put("FieldID", formField.id);
                                    field.put("Name", formField.name);
                                    field.put("Algorithm", formField.algorithm);
                                    field.put("InqServiceFieldID", formField.inquiryFieldId);
                                    field.put("Value", "");

                                    field.put("DisplayValue", "");

                                    field.put("DataType", formField.dataType);
                                    field.put("Regex", formField.regex);
                                    field.put("Options", formField.options);
                                    field.put("Msg", formField.message);


                                    fields.put(field);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The whole list travels as one JSON string in the Fields extra; this screen
                    // stays open under the checkout screen.
                    intent.putExtra("Fields", fields.toString());
                    startActivity(intent);
                } else {
                    ToastHelper.makeToast(this, getString(R.string.highlighted), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception while building or checking ends here, with no navigation and no
                // toast.
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats the session check each time the screen comes back, for example from the checkout
     * screen or from the background, and logs out once the limit is passed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        long session = Calendar.getInstance().getTimeInMillis();
        long oldSession = Long.parseLong(TorleviaApp.getPref("LoginDate", this));
        long delta = Math.abs(session - oldSession);
        delta = delta / 1000;

        // check timeout
        if (delta > sessionTimeoutSeconds) {
            logoutToSigning();
        }
    }
}
