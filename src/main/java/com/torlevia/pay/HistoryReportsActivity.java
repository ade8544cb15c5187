/*
 * Shows a paged list of dispute tickets from "Disputes/do/GetTicketResponse", filtered by a
 * from/to date range and an optional service picked in a spinner. Changing either date or the
 * service calls reloadTickets, which empties the list, resets page to 1 and fetches behind a
 * blocking progress dialog. A swipe calls fetchTickets, which requests the current page without a
 * dialog and appends to what is shown. Both paths pass the reply to addTickets, which appends to
 * the shared tickets list, tells the adapter which range was inserted and advances page.
 */
package com.torlevia.pay;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import utils.AppUtils;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import model.ReportItem;

import helpers.ApiClient;
import utils.LanguageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ReportHistoryAdapter;

import toast.ToastHelper;

import adapters.ServiceSpinnerAdapter;

public class HistoryReportsActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    SwipyRefreshLayout refreshLayout;
    /**
     * Both maps come from TorleviaApp; onCreate turns them into spinner entries by matching each
     * service's PayeeID against the payee keys.
     */
    private JSONObject payeesJson = new JSONObject();
    private JSONObject servicesJson = new JSONObject();
    /**
     * Next page to request: resetList sets it to 1 and addTickets adds one after each accepted
     * reply, so after the first load a swipe asks for page 2.
     */
    int page = 1;

    /**
     * Static, so it outlives this instance; onCreate overwrites it only when the "report_number"
     * extra is present.
     */
    public static String reportNumber;

    AppEditText fromDateField;
    AppEditText toDateField;

    Spinner spinner;

    /**
     * These three lists run in parallel: index i in each describes the same spinner row, and row 0
     * is the skip entry with an empty id and image.
     */
    ArrayList serviceNames = new ArrayList();
    ArrayList serviceImageUrls = new ArrayList();
    ArrayList serviceIds = new ArrayList();

    /**
     * Sent as ServiceID with every request; the spinner listener sets it from serviceIds.
     */
    String serviceId = "";

    /**
     * The same list is handed to the adapter in onCreate; resetList and addTickets change it and
     * report each change through removeRange or insertRange.
     */
    ArrayList tickets;
    ReportHistoryAdapter adapter;

    /**
     * DatePicker months are zero-based like Calendar's, so they pass straight through; only the
     * date part is formatted, and the list then restarts from page 1.
     */
    private void updateFromDate(SimpleDateFormat sdf, DatePicker view, int year, int month, int dayOfMonth) {
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(year, month, dayOfMonth);

        fromDateField.setText(sdf.format(myCalendar.getTime()));
        reloadTickets();
    }

    /**
     * Reuses the single dialog built in onCreate, which starts on the current date.
     */
    private static void showFromDatePicker(DatePickerDialog datePickerDialog, View v) {
        datePickerDialog.show();
    }

    private void updateToDate(SimpleDateFormat sdf, DatePicker view, int year, int month, int dayOfMonth) {
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(year, month, dayOfMonth);

        toDateField.setText(sdf.format(myCalendar.getTime()));
        reloadTickets();
    }

    private static void showToDatePicker(DatePickerDialog datePickerDialog, View v) {
        datePickerDialog.show();
    }


    /**
     * The direction is ignored, so pulling either way loads the next page. The indicator is
     * cleared right after the request is issued, not in the callbacks.
     */
    private void onRefresh(SwipyRefreshLayoutDirection direction) {
        fetchTickets();
        refreshLayout.setRefreshing(false);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Copies the base context's configuration over the override but keeps the override's uiMode.
     * Only the night-mode setting passed in survives; locale and the rest follow the base
     * resources.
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

    public void back(View v) {
        onBackPressed();
    }

    /**
     * Uses the current page without resetting the list, so the reply is appended after the rows
     * already shown. If either date field has no text object, requireNonNull throws, the catch
     * below prints it, and no request is sent.
     */
    public void fetchTickets() {
        try {
            JSONObject req = new JSONObject();
            req.put("Lang", LanguageHelper.getLanguage());
            req.put("From", Objects.requireNonNull(fromDateField.getText()).toString());
            req.put("To", Objects.requireNonNull(toDateField.getText()).toString());
            req.put("ServiceID", serviceId);
            req.put("Page", page);

            ApiClient.request(true, "Disputes/do/GetTicketResponse", req, this, new ApiClient.ApiCallback2() {
                @Override
                public void onError(VolleyError error) {
                    try {
                        // With no return after this block, the connection-error toast below is
                        // shown after the session-expired one as well.
                        if (error.networkResponse.statusCode == 401) {
                            ToastHelper.makeToast(HistoryReportsActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ToastHelper.makeToast(HistoryReportsActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();

                }

                @Override
                public void onSuccess(JSONObject response) {
                   addTickets(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resetList runs first, so the request always asks for page 1 of the current filters. The
     * dialog cannot be cancelled and is dismissed first thing in both callbacks.
     */
    public void reloadTickets() {
        try {
            resetList();
            ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle("");
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
            JSONObject req = new JSONObject();
            req.put("Lang", LanguageHelper.getLanguage());
            req.put("From", Objects.requireNonNull(fromDateField.getText()).toString());
            req.put("To", Objects.requireNonNull(toDateField.getText()).toString());
            req.put("ServiceID", serviceId);
            req.put("Page", page);
            Log.e("request dialog", req.toString());
            ApiClient.request(true, "Disputes/do/GetTicketResponse", req, this, new ApiClient.ApiCallback2() {
                @Override
                public void onError(VolleyError error) {
                    // Dismissed before the status check, so the dialog closes on every error, 401
                    // included.
                    dialog.dismiss();
                    try {
                        if (error.networkResponse.statusCode == 401) {
                            ToastHelper.makeToast(HistoryReportsActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ToastHelper.makeToast(HistoryReportsActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();

                }

                @Override
                public void onSuccess(JSONObject response) {
                    dialog.dismiss();
                    addTickets(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The count passed to removeRange is taken before clear, e.g. 25 rows gives removeRange(0,
     * 25), so the adapter learns how many rows went.
     */
    public void resetList() {
        page = 1;
        adapter.removeRange(0, tickets.size());
        tickets.clear();
    }

    /**
     * Only a reply whose Status is true is used. Each Infos element must hold all sixteen keys;
     * getString throws on a missing one, which ends the loop before page is advanced or the
     * adapter is told.
     */
    public void addTickets(JSONObject response) {
        Log.e("from", response.toString());
        try {
            if(response.getBoolean("Status")) {
                JSONArray infos = response.getJSONArray("Infos");
                int oldSize = tickets.size();
                for (int i = 0; i < infos.length(); i++) {
                    JSONObject jsonObject = infos.getJSONObject(i);
                    ReportItem reportItem = new ReportItem( jsonObject.getString("TransNum"), jsonObject.getString("Date"), jsonObject.getString("Time"), jsonObject.getString("Service"), jsonObject.getString("ServiceID"), jsonObject.getString("Notes"), jsonObject.getString("ResNotes"), jsonObject.getString("ResolvedOn"), jsonObject.getString("Resolved"), jsonObject.getString("Pan"), jsonObject.getString("Phone"), jsonObject.getString("StatusTxt"), jsonObject.getString("Status"), jsonObject.getString("Amount"), jsonObject.getString("TranDate"), jsonObject.getString("TranTime"));
                    tickets.add(reportItem);
                }
                // Advances even when Infos is empty: if page 3 returns nothing, page becomes 4,
                // and the next swipe asks for page 4.
                page++;
                // Reports only the new rows, e.g. 10 existing plus 5 received gives
                // insertRange(10, 15).
                adapter.insertRange(oldSize, tickets.size());
                if(infos.length() == 0)
                    ToastHelper.makeInfoToast(this, "no more data ^_^", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner is set up last. Its first item-selected callback calls reloadTickets, which
     * needs the date fields, adapter and tickets list created earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_report);
        AppUtils.init(HistoryReportsActivity.this);
        if(getIntent().getStringExtra("report_number") != null)
        reportNumber= getIntent().getStringExtra("report_number");

        // Locale.US keeps the digits in the yyyy-MM-dd format ASCII whatever the app language, so
        // both date fields send the same layout.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar myCalendar = Calendar.getInstance();
        page = 1;

        fromDateField = findViewById(R.id.from);

        DatePickerDialog fdp = new DatePickerDialog(fromDateField.getContext(), R.style.DatePicker,
                (view, year, monthOfYear, dayOfMonth) -> updateFromDate(sdf, view, year, monthOfYear, dayOfMonth),
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        // Not focusable, so the keyboard never opens; a tap opens the picker, which is the only
        // way to change the date.
        fromDateField.setFocusable(false);
        fromDateField.setOnClickListener(v -> showFromDatePicker(fdp, v));


        toDateField = findViewById(R.id.to);
        DatePickerDialog tdp = new DatePickerDialog(toDateField.getContext(), R.style.DatePicker,
                (view, year, monthOfYear, dayOfMonth) -> updateToDate(sdf, view, year, monthOfYear, dayOfMonth),
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        toDateField.setFocusable(false);
        toDateField.setOnClickListener(v -> showToDatePicker(tdp, v));

        refreshLayout = findViewById(R.id.pullToRefresh);

        tickets = new ArrayList();
        recyclerView = findViewById(R.id.transList);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReportHistoryAdapter(tickets, this);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this::onRefresh);


        // Row 0 is inserted before any service so that position 0 always means no service filter.
        serviceNames.add(0, getString(R.string.skip));
        serviceIds.add(0, "");
        serviceImageUrls.add(0, "");
        payeesJson = TorleviaApp.loadPayees(this);
        servicesJson = TorleviaApp.loadServices(this);
        Iterator<String> payees = payeesJson.keys();
        boolean isArabic = LanguageHelper.getLanguage().equals("ar");
        while (payees.hasNext()) {
            String key = payees.next();
            try {
                JSONObject payee = payeesJson.getJSONObject(key);
                Iterator<String> services = servicesJson.keys();
                while (services.hasNext()) {
                    String key2 = services.next();
                    // The JSONException catch wraps the whole inner loop, so one malformed service
                    // skips every later service for the current payee.
                    JSONObject service = servicesJson.getJSONObject(key2);

                    // List each active, non-inquiry service belonging to this payee
                    if(service.getString("Status").equals("A") && service.has("IsInquery") && !service.getBoolean("IsInquery") && service.getString("PayeeID").equals(key)) {
                        if (isArabic) {
                            serviceNames.add(service.getString("NameAR") + "  -  " + payee.getString("PayeeNameAR"));
                        } else {
                            serviceNames.add(service.getString("Name") + "  -  " + payee.getString("PayeeName"));
                        }
                        serviceIds.add(service.getString("id"));
                        // Each row's icon is fetched by service id from the image endpoint; row 0
                        // has an empty URL.
                        serviceImageUrls.add("https://images.provider.example/API/do/Image?Type=service&ID=" + service.getString("id"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Myjson", "Iter " + e);
            }
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The right-pointing chevron serves as the back arrow for the right-to-left Arabic layout.
        if(LanguageHelper.getLanguage().equals("ar"))
            myToolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View inflaterView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        ((AppHeadTextView) inflaterView.findViewById(R.id.actiontitle)).setText(getString(R.string.History_Report));
        getSupportActionBar().setCustomView(inflaterView);

        spinner = findViewById(R.id.spinner);
        // Tints the spinner background with the icon colour; SRC_ATOP keeps the drawable's alpha.
        spinner.getBackground().setColorFilter(getResources().getColor(R.color.icon_color), PorterDuff.Mode.SRC_ATOP);
        ServiceSpinnerAdapter customAdapter=new ServiceSpinnerAdapter(this, serviceNames, serviceImageUrls, false, true);
        spinner.setAdapter(customAdapter);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                               long arg3) {
                        // Position maps straight into serviceIds, so picking row 0 sends an empty
                        // ServiceID; every selection restarts the list.
                        serviceId = (String) serviceIds.get(pos);
                        reloadTickets();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        spinner.setSelection(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The spinner is disabled while paused and enabled again in onResume.
        spinner.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the two maps; the spinner rows built in onCreate stay as they are.
        payeesJson = TorleviaApp.loadPayees(this);
        servicesJson = TorleviaApp.loadServices(this);
        spinner.setEnabled(true);
    }
}
