/*
 * Shows one input row for each fillable field of a service, validates the entries and sends a
 * "Trans" request through ApiClient. The field list arrives as a JSON string in the launching
 * intent, put there by launchWith. onCreate fills the header and calls buildFieldViews, which
 * fills serviceFields and fieldRows at matching indexes; onDetailsClick depends on that pairing.
 * onDetailsClick merges the skipped fields, unchanged, with the typed values of the shown ones and
 * checks them against each field's regex or the new-IPIN rules. On success it lowers the stored
 * balance of the paying card and opens ResultActivity.
 */
package com.torlevia.pay;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torlevia.pay.views.AppAutoCompleteEditText;
import com.torlevia.pay.views.AppTextView;
import com.google.android.material.textfield.TextInputLayout;

import forms.FormField;

import helpers.ApiClient;
import helpers.GroupingTextWatcher;
import utils.LanguageHelper;

import com.bumptech.glide.Glide;

import com.android.volley.VolleyError;

import choices.ChoiceAdapter;
import choices.ChoiceItem;

import toast.ToastHelper;

import transform.CircleTransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsContinueActivity extends AppCompatActivity {
    /**
     * Container for the field rows. onCreate assigns it before buildFieldViews runs, because rows
     * are inflated against it and added to it.
     */
    private LinearLayout fieldsList;
    /**
     * Picked dates are written as year-month-day. Locale.US keeps the digits ASCII whatever the
     * app language is.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Raw list of FormField, one per shown field in JSON order; every read casts its element back
     * to FormField.
     */
    private final ArrayList serviceFields = new ArrayList();
    /**
     * Row view of the serviceFields entry at the same index. New-IPIN confirmation rows are left
     * out of this list, so the indexes stay aligned.
     */
    private final ArrayList<View> fieldRows = new ArrayList<>();

    /**
     * The soft keyboard is forced open only when focus was granted. Validation calls this on each
     * failing field, so the last failing field keeps the focus.
     */
    private void focusField(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Every argument becomes a string extra, and name is stored twice, under "name" and
     * "servicename". onCreate and onDetailsClick call equals on QRID, QRPhone, QRName and
     * InquiryTransID, so callers pass an empty string, not null, to mean absent.
     */
    public static void launchWith(ResultActivity activity, String name, String code,
                                  String image, String service,
                                  String fields, String key, String inqServiceName,
                                  String paymentMethod, String QRID, String QRPhone, String QRName, String InquiryTransID) {
        Intent intent = new Intent(activity, ServiceDetailsContinueActivity.class);

        intent.putExtra("name", name);
        intent.putExtra("code", code);
        intent.putExtra("image", image);
        intent.putExtra("service_id", service);
        intent.putExtra("fields", fields);
        intent.putExtra("servicename", name);
        intent.putExtra("key", key);
        intent.putExtra("inqServiceName", inqServiceName);
        intent.putExtra("PaymentMethod", paymentMethod);
        intent.putExtra("QRID", QRID);
        intent.putExtra("QRPhone", QRPhone);
        intent.putExtra("QRName", QRName);
        intent.putExtra("InquiryTransID", InquiryTransID);
        activity.startActivity(intent);
    }

    /**
     * The override is reset to the base context's current configuration and keeps only its own
     * uiMode. Night-mode settings from the override therefore apply, while every other setting
     * follows the base context.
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
     * Parses the "fields" extra and, for each field that is not skipped, builds a FormField,
     * inflates a details_item row and sets its icon, input type and preset value by DataType.
     * Name, DataType, Regex, FieldID, Algorithm, InqServiceFieldID and Msg must all be present,
     * while Options may be missing. An exception anywhere stops the loop, and the rows built so
     * far stay on screen.
     */
    public void buildFieldViews() {
        String fields = getIntent().getStringExtra("fields");
        try {
            JSONArray arr = new JSONArray(fields);
            // Saved inputs are keyed by the stored "ID" preference. They are offered only for
            // DataType 2 (other than the new IPIN), 4 and 14, and only when the field has no
            // preset Value.
            JSONObject savedValues = TorleviaApp.loadInput(TorleviaApp.getPref("ID", this), this);
            FormField serviceField;

            for (int ix = 0; ix < arr.length(); ix++) {
                LinearLayout item_details;
                // skip data types 6, 7 and 12 and fields linked to an inquiry field
                if (arr.getJSONObject(ix).getInt("DataType") == 6 ||
                        arr.getJSONObject(ix).getInt("DataType") == 7 ||
                        arr.getJSONObject(ix).getInt("DataType") == 12 ||
                        !arr.getJSONObject(ix).getString("InqServiceFieldID").equals("#"))
                    continue;

                // A missing Options key becomes an empty string, which only DataType 15 parses.
                serviceField = new FormField(arr.getJSONObject(ix).getString("Name"),
                        arr.getJSONObject(ix).getInt("DataType"),
                        arr.getJSONObject(ix).getString("Regex"),
                        arr.getJSONObject(ix).getString("FieldID"),
                        arr.getJSONObject(ix).getString("Algorithm"),
                        arr.getJSONObject(ix).getString("InqServiceFieldID"),
                        arr.getJSONObject(ix).has("Options") ? arr.getJSONObject(ix).getString("Options") : "",
                        arr.getJSONObject(ix).getString("Msg"));

                serviceFields.add(serviceField);

                LayoutInflater inflater = LayoutInflater.from(this);
                item_details = (LinearLayout) inflater.inflate(R.layout.details_item, fieldsList, false);
                TextInputLayout nameInputLayout = item_details.findViewById(R.id.nameInputLayout);


                nameInputLayout.setHint(serviceField.name);

                ImageView iconimage = item_details.findViewById(R.id.iconimage);
                AppAutoCompleteEditText name = item_details.findViewById(R.id.tv_text);
                ImageView myinputs = item_details.findViewById(R.id.myinputs);
                // DataType 1 is an amount: a decimal keypad and comma grouping while typing.
                if (serviceField.dataType == 1) {
                    iconimage.setImageResource(R.drawable.ic_monetization_on_black_24dp);
                    name.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // A non-empty preset Value is shown read-only. The field is still validated
                    // and submitted with that text, as in the branches below.
                    if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                        name.setEnabled(false);
                        name.setText(arr.getJSONObject(ix).getString("Value"));
                    }

                    name.addTextChangedListener(new TextWatcher() {

                        public void afterTextChanged(Editable s) {
                            // The length includes the commas added by earlier formatting, so once
                            // past three characters every further edit is reformatted.
                            if (s.toString().length() > 3) {
                                // remove the listener while reformatting the text to avoid an infinite loop
                                name.removeTextChangedListener(this);
                                // Commas are stripped first so formatAmount receives the bare
                                // number. onDetailsClick strips them again before validating.
                                name.setText(TorleviaApp.formatAmount(s.toString().replaceAll(",", "")));
                                // setText moves the caret, so it is put back at the end of the
                                // text.
                                name.setSelection(name.getText().toString().length());
                                name.addTextChangedListener(this);
                            }

                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                } else if (serviceField.dataType == 2) {
                    // The new-IPIN field is recognised by its name in English or Arabic. The same
                    // two labels are checked when adding the confirmation row and when validating.
                    if (serviceField.name.equals("New IPIN") ||
                            serviceField.name.equals("الرقم السري الجديد")) {
                        // The new IPIN takes digits shown as a password, capped at 4 characters to
                        // match the exact-length check in onDetailsClick. It gets no preset value
                        // and no saved inputs.
                        name.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

                        iconimage.setImageResource(R.drawable.ic_lock_black_24dp);
                    } else {
                        iconimage.setImageResource(R.drawable.ic_info_black_24dp);
                        if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                            name.setEnabled(false);
                            name.setText(arr.getJSONObject(ix).getString("Value"));
                        } else {
                            showSavedValues(savedValues, serviceField, myinputs, name);
                        }

                    }
                } else if (serviceField.dataType == 4) {
                    iconimage.setImageResource(R.drawable.ic_looks_3_black_24dp);
                    name.setInputType(InputType.TYPE_CLASS_PHONE);
                    name.addTextChangedListener(new GroupingTextWatcher(null, 0));
                    if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                        name.setEnabled(false);
                        name.setText(arr.getJSONObject(ix).getString("Value"));
                    } else {
                        showSavedValues(savedValues, serviceField, myinputs, name);
                    }
                } else if (serviceField.dataType == 14) {
                    iconimage.setImageResource(R.drawable.ic_phone_black_24dp);
                    name.setInputType(InputType.TYPE_CLASS_PHONE);
                    if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                        name.setEnabled(false);
                        name.setText(arr.getJSONObject(ix).getString("Value"));
                    } else {
                        showSavedValues(savedValues, serviceField, myinputs, name);
                    }
                } else if (serviceField.dataType == 5) {
                    iconimage.setImageResource(R.drawable.ic_payment_black_24dp);
                    name.setInputType(InputType.TYPE_CLASS_PHONE);
                    if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                        name.setEnabled(false);
                        name.setText(arr.getJSONObject(ix).getString("Value"));
                    }
                } else if (serviceField.dataType == 3) {
                    // The picker opens on today's date, and the field is made unfocusable so a tap
                    // opens the picker instead of the keyboard.
                    Calendar calendar = Calendar.getInstance();
                    int y = calendar.get(Calendar.YEAR);
                    int m = calendar.get(Calendar.MONTH);
                    int d = calendar.get(Calendar.DAY_OF_MONTH);
                    final DatePickerDialog dpd = new DatePickerDialog(name.getContext(),
                            R.style.DatePicker, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month,
                                              int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            // DatePicker reports a zero-based month and Calendar.set expects the
                            // same, so no adjustment is needed.
                            newDate.set(year, month, dayOfMonth);
                            name.setText(dateFormat.format(newDate.getTime()));
                        }
                    }, y, m, d);

                    name.setFocusable(false);
                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dpd.show();
                        }
                    });

                    iconimage.setImageResource(R.drawable.ic_date_range_black_24dp);
                    if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                        name.setEnabled(false);
                        name.setText(arr.getJSONObject(ix).getString("Value"));

                    }
                } else if (serviceField.dataType == 15) {

                    // Options is a JSON object mapping each label shown in the list to the value
                    // that is submitted. The row shows the label, and onDetailsClick maps it back
                    // to the value.
                    iconimage.setImageResource(R.drawable.ic_list_black_24dp);
                    JSONObject options = new JSONObject();
                    ArrayList<String> list = new ArrayList<String>();
                    String selectedText = "";
                    try {
                        options = new JSONObject(serviceField.options);
                        Iterator<String> iterator = options.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            list.add(key);
                            // A preset Value is matched against option values to find its label.
                            // If several options share that value, the last key iterated wins.
                            if (arr.getJSONObject(ix).has("Value") &&
                                    options.getString(key).equals(arr.getJSONObject(ix).getString("Value"))) {
                                selectedText = key;
                            }
                        }
                        String[] items = list.toArray(new String[list.size()]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(name.getContext(), 2);
                        builder.setTitle(serviceField.name);


                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                // The label is written to the field, not the option value.
                                name.setText(items[which]);

                            }
                        });

                        final AlertDialog dialog = builder.create();
                        ListView listView = dialog.getListView();
                        ColorDrawable sage = new ColorDrawable(Color.GRAY);
                        listView.setDivider(sage);
                        listView.setDividerHeight(3);

                        name.setFocusable(false);
                        name.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.show();
                            }
                        });
                        // When no option value equals the preset Value, selectedText stays empty,
                        // so the field is disabled with no text.
                        if (arr.getJSONObject(ix).has("Value") && !arr.getJSONObject(ix).getString("Value").equals("")) {
                            name.setEnabled(false);
                            name.setText(selectedText);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                // Adding to fieldRows here, right after serviceFields.add, keeps both lists at the
                // same index.
                fieldsList.addView(item_details);
                fieldRows.add(item_details);
                // The confirmation row goes only into fieldsList, directly after its IPIN row,
                // with the same digit, password and 4-character limits. onDetailsClick finds it as
                // the next sibling.
                if (serviceField.name.equals("New IPIN") ||
                        serviceField.name.equals("الرقم السري الجديد")) {
                    // extra field to confirm the new IPIN
                    item_details = (LinearLayout) inflater.inflate(R.layout.details_item, fieldsList, false);
                    nameInputLayout = item_details.findViewById(R.id.nameInputLayout);

                    nameInputLayout.setHint(getString(R.string.cipin));

                    iconimage = item_details.findViewById(R.id.iconimage);
                    AppAutoCompleteEditText confirmName = item_details.findViewById(R.id.tv_text);
                    confirmName.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    iconimage.setImageResource(R.drawable.ic_lock_black_24dp);
                    confirmName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    fieldsList.addView(item_details);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Keeps the saved entries whose "value" fully matches the field's regex and lists them as
     * ChoiceItems. When at least one matches, the myinputs icon is shown and opens a dialog, and
     * picking an entry copies its value into the field. An entry missing "title" or "value" is
     * skipped by the catch. With no match, the icon is left as the layout set it.
     */
    public void showSavedValues(JSONObject savedValues, FormField serviceField, ImageView myinputs, AppAutoCompleteEditText name) {
        Pattern pattern = Pattern.compile(serviceField.regex);
        Iterator<String> iter = savedValues.keys();


        final ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();

        while (iter.hasNext()) {
            String key = iter.next();
            try {
                JSONObject val = savedValues.getJSONObject(key);
                // matches() needs the whole string to fit the regex, so an empty regex accepts
                // only an empty saved value.
                if (pattern.matcher(val.getString("value")).matches()) {
                    ChoiceItem ch = new ChoiceItem();
                    ch.title = val.getString("title");
                    ch.value = val.getString("value");
                    ch.key = key;
                    items.add(ch);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (items.size() > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
            alert.setIcon(R.drawable.bico);
            alert.setTitle(getString(R.string.myInputs));


            final ChoiceAdapter adapter = new ChoiceAdapter(this, items);
            alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ChoiceItem item = (ChoiceItem) adapter.getItem(which);
                    name.setText(item.value);
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = alert.create();

            myinputs.setVisibility(View.VISIBLE);
            myinputs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.show();

                }
            });


        }


    }


    /**
     * Click handler named in the layout; it goes back exactly like the back button.
     */
    public void onCloseClick(View view) {
        super.onBackPressed();
    }


    /**
     * Sets up the header, the avatar loaded by Glide as a circle, and the field rows, then shows
     * the QR payee details if they were supplied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_details);
        AppTextView tv_name = findViewById(R.id.tv_name);
        tv_name.setText(getIntent().getStringExtra("name"));
        // Only this one service id shows the your_ipin label.
        if (Objects.equals(getIntent().getStringExtra("service_id"), "ccb4f8af-ebb5-458e-9335-2ffaaf364129")) {
            AppTextView your_ipin = findViewById(R.id.your_ipin);
            your_ipin.setVisibility(View.VISIBLE);
        }
        FrameLayout qrframeLayout = findViewById(R.id.qrframeLayout);
        // The QR frame is always hidden on this screen; only the qrinfos text block may be shown.
        qrframeLayout.setVisibility(View.GONE);
        fieldsList = findViewById(R.id.fieldsList);

        Glide.with(this)
                .load(getIntent().getStringExtra("image"))
                .placeholder(R.drawable.ic_info_black_24dp)
                .transform(new CircleTransform(this))
                .into((ImageView) findViewById(R.id.avatar));


        // Must run after fieldsList is assigned, since rows are inflated into it.
        buildFieldViews();
        String QRID=getIntent().getStringExtra("QRID");
        String QRPhone=getIntent().getStringExtra("QRPhone");
        String QRName=getIntent().getStringExtra("QRName");
        // The payee block appears only when the id, phone and name are all non-empty.
        if(!QRID.equals("")&&!QRPhone.equals("")&&!QRName.equals("")) {
            LinearLayout qrinfos=findViewById(R.id.qrinfos);
            qrinfos.setVisibility(View.VISIBLE);
            TextView tv_qrphone=findViewById(R.id.qrphone);
            TextView tv_qrusername=findViewById(R.id.qrusername);
            tv_qrphone.setText(QRPhone);
            tv_qrusername.setText(QRName);
        }


        // When every field was skipped there is nothing to fill, so the request is sent at once
        // and this screen is closed.
        if (serviceFields.size() == 0) {
            onDetailsClick(null);
            finish();
        }

    }

    /**
     * Builds the submitted field array in two parts. First come the fields that have no row,
     * unchanged, with their Values from the intent; then each shown field with its normalised text
     * in serviceFields order. If every shown field passes, it sends the request; otherwise it
     * flags each failing field and shows a toast.
     */
    public void onDetailsClick(View view) {
        try {
            // A fresh parse of the extra, so the put("Value") calls below change only this copy.
            JSONArray arr = new JSONArray(getIntent().getStringExtra("fields"));
            JSONArray valid = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject field = arr.getJSONObject(i);
                boolean canAdd = true;
                // A field is kept unchanged only when no FormField has its FieldID, which means
                // exactly the fields buildFieldViews skipped.
                for (int j = 0; j < serviceFields.size(); j++) {
                    if (((FormField) serviceFields.get(j)).id.equals(field.getString("FieldID"))) {
                        canAdd = false;
                        break;
                    }
                }
                if (canAdd)
                    valid.put(field);

            }
            boolean ok = true;
            // fieldRows holds the row of serviceFields entry ix; a new-IPIN confirmation row is the
            // child of fieldsList after it.
            for (int ix = 0; ix < serviceFields.size(); ix++) {
                View view_ = fieldRows.get(ix);
                AppAutoCompleteEditText name = view_.findViewById(R.id.tv_text);
                TextInputLayout nameInputLayout = view_.findViewById(R.id.nameInputLayout);
                String value = name.getText().toString();
                if (((FormField) serviceFields.get(ix)).dataType == 1) {
                    // Amount text loses its grouping commas; for example "1,250" is validated and
                    // sent as "1250".
                    value = value.replaceAll(",", "");
                }
                else   if (((FormField) serviceFields.get(ix)).dataType == 4) {
                    value = value.replaceAll(" ", "");
                }
                else if (((FormField) serviceFields.get(ix)).dataType == 15) {

                    try {
                        JSONObject options = new JSONObject(((FormField) serviceFields.get(ix)).options);
                        // The shown label becomes its option value. For options {"Monthly":"M"},
                        // the text "Monthly" becomes "M". Empty text, or text that is not a key,
                        // stays as typed.
                        if (value != null && !value.equals("") && options.has(value))
                            value = options.get(value).toString();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The first JSON field with the same FieldID gets the normalised value and is
                // appended to valid. This happens before validation, but valid is only sent when
                // every check passes.
                for (int i = 0; i < arr.length(); i++) {

                    JSONObject field = arr.getJSONObject(i);
                    if (((FormField) serviceFields.get(ix)).id.equals(field.getString("FieldID"))) {
                        field.put("Value", value);
                        valid.put(field);

                        break;
                    }
                }


                // The new IPIN is checked only for exactly 4 characters and for equality with its
                // confirmation row; its regex is not applied.
                if (((FormField) serviceFields.get(ix)).name.equals("New IPIN") ||
                        ((FormField) serviceFields.get(ix)).name.equals("الرقم السري الجديد")) {

                    if (value.length() != 4) {
                        nameInputLayout.setError(getString(R.string.pleasecheck));
                        focusField(name);
                        ok = false;
                        // continue skips the confirmation check when the length is already wrong.
                        continue;
                    } else {
                        nameInputLayout.setErrorEnabled(false);
                        ok = ok & true;
                        // the confirmation field follows the new IPIN field
                        View view_2 = fieldsList.getChildAt(fieldsList.indexOfChild(view_) + 1);
                        AppAutoCompleteEditText name2 = view_2.findViewById(R.id.tv_text);
                        TextInputLayout nameInputLayout2 = view_2.findViewById(R.id.nameInputLayout);
                        // For a mismatch, the error goes on the confirmation row, and that row
                        // takes the focus.
                        if (!value.equals(name2.getText().toString())) {
                            nameInputLayout2.setError(getString(R.string.pleasecheck));
                            focusField(name2);
                            ok = ok & false;
                            continue;
                        } else {
                            nameInputLayout2.setErrorEnabled(false);
                            ok = ok & true;
                        }


                    }


                } else if (!Pattern.compile(((FormField) serviceFields.get(ix)).regex).matcher(value).matches()) {
                    nameInputLayout.setError(((FormField) serviceFields.get(ix)).message.equals("") ?
                            getString(R.string.pleasecheck) : ((FormField) serviceFields.get(ix)).message);
                    focusField(name);

                    // ok only ever turns false, and the loop keeps going, so every invalid field
                    // gets its error in a single pass.
                    ok = ok & false;
                } else {
                    nameInputLayout.setErrorEnabled(false);
                    ok = ok & true;
                }

            }
            if (ok) {


                JSONObject req = new JSONObject();


                try {
                    // The stored Guid is both the TransID and an input to processInputs, together
                    // with the "key" extra; processInputs produces the Fields array. If anything
                    // here throws, the exception is printed and the request goes out with only the
                    // entries put before it.
                    String guid = TorleviaApp.getPref("Guid", this);
                    JSONArray fields = TorleviaApp.processInputs(
                            valid,
                            getIntent().getStringExtra("key"),
                            guid);
                    req.put("TransID", guid);
                    req.put("ServiceID", getIntent().getStringExtra("service_id"));
                    req.put("Fields", fields);
                    req.put("PaymentMethod", getIntent().getStringExtra("PaymentMethod"));
                    req.put("Lang", LanguageHelper.getLanguage());
                    // QRID and InquiryTransID are sent only when non-empty.
                    if(!getIntent().getStringExtra("QRID").equals(""))
                        req.put("QRID", getIntent().getStringExtra("QRID"));
                    if(!getIntent().getStringExtra("InquiryTransID").equals("")) {
                        req.put("InquiryTransID", getIntent().getStringExtra("InquiryTransID"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }


                ApiClient.request(
                        true,
                        "Trans",
                        req,
                        this, new ApiClient.ApiCallback2() {
                            @Override
                            public void onError(VolleyError error) {
                                try {
                                    // A 401 response shows the session-expired toast and restarts
                                    // at SigningActivity in a cleared task. The connection-error
                                    // toast below is shown as well. Any other status, or an error
                                    // without a network response, shows only that second toast.
                                    if(error.networkResponse.statusCode==401){
                                        ToastHelper.makeToast(ServiceDetailsContinueActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                        Intent mainIntent = new Intent(getApplicationContext(), SigningActivity.class);
                                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(mainIntent);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ToastHelper.makeToast(ServiceDetailsContinueActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();

                            }

                            @Override
                            public void onSuccess(JSONObject result) {
                                Log.e("service count", result.toString() );
                                String amount = "";
                                try {
                                    // The amount is taken from the first Infos key that starts
                                    // with the English or Arabic amount label, in key-iteration
                                    // order. If no key matches, amount stays empty.
                                    Iterator<String> iterator = result.getJSONObject("Infos").keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        if (key.startsWith("Amount") || key.startsWith("المبلغ")) {
                                            amount = result.getJSONObject("Infos").getString(key);
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Lowers the stored balance of the card whose number, with spaces
                                // removed, equals paidPan(). For example, a last_balance of 500
                                // and an amount of "120" is saved as "380.0". A zero balance is
                                // left alone, and an empty or non-numeric amount makes parseDouble
                                // throw; the catch prints it and keeps that card unchanged.
                                JSONObject cards = TorleviaApp.loadCard(TorleviaApp.getPref("ID", ServiceDetailsContinueActivity.this), ServiceDetailsContinueActivity.this);
                                Iterator<String> iter = cards.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    try {
                                        JSONObject val = cards.getJSONObject(key);
                                        String pan = val.getString("pan").replaceAll(" ", "");
                                        if (pan.equals(paidPan())) {
                                            if (val.getDouble("last_balance") != 0)
                                            {
                                                val.put("last_balance", String.valueOf(val.getDouble("last_balance") - Double.parseDouble(amount)));
                                                TorleviaApp.saveCard(val, ServiceDetailsContinueActivity.this);
                                            }

                                        }


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // GoNoInquery is set to true, and the raw response is passed on
                                // with the service's name, code and image. This activity stays in
                                // the back stack.
                                Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                                intent.putExtra("GoNoInquery", true);
                                intent.putExtra("response", result.toString());
                                intent.putExtra("name", getIntent().getStringExtra("name"));
                                intent.putExtra("code", getIntent().getStringExtra("code"));
                                intent.putExtra("image", getIntent().getStringExtra("image"));
                                try {
                                    // The response's Guid replaces the stored one before
                                    // ResultActivity starts. If it is missing, the old Guid stays.
                                    TorleviaApp.savePreference("Guid", result.getString("Guid"), ServiceDetailsContinueActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                startActivity(intent);

                            }
                        }

                );

            } else {
                // Each failing row already shows its own error; this toast only points the user to
                // them.
                ToastHelper.makeToast(this, getString(R.string.highlighted), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // The card the inquiry was paid with: the value of the card number field (DataType 6)
    private String paidPan() throws JSONException {
        // Parses the extra again on every call and returns the first DataType 6 Value, or "" when
        // there is none. Because buildFieldViews skips DataType 6, this value always comes from
        // the intent, never from user input. A parse error propagates, and onSuccess catches it
        // per card.
        JSONArray fields = new JSONArray(getIntent().getStringExtra("fields"));
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getInt("DataType") == 6) {
                return fields.getJSONObject(i).getString("Value");
            }
        }
        return "";
    }
}
