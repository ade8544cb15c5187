/*
 * Shows the user's transaction history one page at a time, filtered by a from/to date range and by
 * a service, and lets the user report any transaction. onCreate sets up the date pickers, the list
 * with its swipe handler, and a service spinner built from the payees and services loaded through
 * TorleviaApp. Picking a service or a date resets paging and calls loadHistoryWithProgress, while
 * pull-to-refresh calls loadHistory for the next page. Both feed parseHistoryResponse, which
 * appends to the transactions list shared with HistoryAdapter and advances page. A swipe or the
 * adapter's item action leads to handleServiceReport, which by service id shows a toast, a
 * WhatsApp dialog, a call dialog or a notes form that opens a dispute ticket.
 */
package com.torlevia.pay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ActionCallback;

import utils.AppUtils;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import tooltip.Tooltip;

import helpers.ApiClient;
import utils.LanguageHelper;

import tooltipconfig.TooltipAnchorMode;
import tooltipconfig.TooltipGravity;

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

import swipe.SwipeActions;

import toast.ToastHelper;

import history.HistoryAdapter;
import history.Transaction;

import adapters.ServiceSpinnerAdapter;

/**
 * Implements ActionCallback so that HistoryAdapter, which receives this activity as its callback,
 * can send row actions to onItemAction.
 */
public class HistoryActivity extends AppCompatActivity implements ActionCallback {

    /**
     * Next page number to request. It starts at 1, resetPaging sets it back to 1, and
     * parseHistoryResponse adds one after each response whose Status is "true", even when that
     * page held no rows.
     */
    int page = 1;
    RecyclerView recyclerView;
    HistoryAdapter adapter;
    /**
     * The same list object is passed to HistoryAdapter, so the adapter reads these rows directly.
     * It holds Transaction objects, and it is a raw type, so reads need a cast.
     */
    ArrayList transactions;
    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires. The granted flag goes to onCallPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCallPermissionResult);
    AppEditText fromInput;
    AppEditText toInput;
    SwipyRefreshLayout refreshLayout;
    /**
     * serviceNames, serviceImages and serviceIds are parallel lists indexed by spinner position.
     * Index 0 is the "skip" entry, whose empty id means no service filter.
     */
    ArrayList serviceNames = new ArrayList();
    ArrayList serviceImages = new ArrayList<>();
    ArrayList serviceIds = new ArrayList();
    /**
     * Number that dialPhone calls. handleServiceReport sets it before it shows the call dialog.
     */
    String phoneNumber;
    /**
     * Message shown by showCallDialog. Set by handleServiceReport before that dialog opens.
     */
    String dialogMessage;
    Spinner serviceSpinner;
    /**
     * Current service filter, sent as ServiceID in every history request. An empty string means
     * the "skip" entry is selected.
     */
    String serviceId = "";

    /**
     * Drag directions are 0 and swipe directions are left and right, so rows cannot be reordered
     * and a swipe either way reports the row.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // With drag directions of 0 no drag starts, so the user never reaches this method by
            // dragging.
            Log.e("item ", "");
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Because the adapter is built over the same transactions list, the adapter position
            // is also the index into transactions.
            int position = viewHolder.getAdapterPosition();
            submitTransactionReport(position);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Paints a red background with the report icon and text under the row before the
            // default draw. super must run afterwards because it moves the row by dX, which
            // uncovers the painted background.
            new SwipeActions.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    .setBackgroundColor(ContextCompat.getColor(HistoryActivity.this, R.color.open_red))
                    .setIcon(R.drawable.baseline_report_24)
                    .setTextColor(Color.WHITE)
                    .setIconColor(Color.WHITE)
                    .setText(getString(R.string.submit_report))
                    .setDescription(getString(R.string.submit_report))
                    .build()
                    .draw();
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    /**
     * The direction is ignored and page is not reset, so a pull from either end loads the next
     * page and appends it. The spinner is cleared at once, without waiting for the asynchronous
     * request to finish.
     */
    private void onRefresh(SwipyRefreshLayoutDirection direction) {
        loadHistory();
        refreshLayout.setRefreshing(false);
    }

    /**
     * The adapter is told about the removed range while transactions.size() still gives the old
     * count. Clearing the list first would pass a range of 0 to 0.
     */
    public void resetPaging() {
        this.page = 1;
        adapter.removeRange(0, transactions.size());
        transactions.clear();
    }

    /**
     * Rows are added only when Status is the string "true". For example, with 10 rows already
     * listed and 5 in Infos, pos is 10, addRange gets (10, 15) and page goes from its current
     * value to the next. A missing key throws an exception that the catch only logs. Rows appended
     * before that point stay in the list, but addRange and page++ are skipped.
     */
    public void parseHistoryResponse(JSONObject history) {
        try {
            if (history.getString("Status").equals("true")) {
                JSONArray infos = history.getJSONArray("Infos");
                int pos = transactions.size();
                for (int i = 0; i < infos.length(); i++) {
                    JSONObject tran = infos.getJSONObject(i);
                    Transaction t = new Transaction();
                    t.serviceId = tran.getString("ServiceID");
                    t.infos = tran.getString("Infos");
                    t.status = tran.getString("Status");
                    t.statusText = tran.getString("StatusTxt");
                    t.transNum = tran.getString("TransNum");
                    // org.json returns the text "null" for a JSON null, so Amount is left unset
                    // both when the key is missing and when its value is null.
                    if (tran.has("Amount") && !tran.getString("Amount").equals("null")) {
                        t.amount = tran.getString("Amount");
                    }
                    t.date = tran.getString("Date");
                    t.time = tran.getString("Time");
                    t.serviceName = tran.getString("Service");
                    t.code = tran.getString("Code");
                    t.message = tran.getString("Message");
                    // The row image is fetched by service id, using the same URL pattern as the
                    // spinner images in onCreate.
                    t.imageUrl = "https://app.wallet.example/API/do/Image?Type=service&ID="+tran.getString("ServiceID");

                    transactions.add(t);
                }
                // Runs even when Infos is empty, so an empty page still moves page forward.
                page++;
                adapter.addRange(pos, transactions.size() );
                // The first-run hint shows only while the his_repo preference equals "#". It is
                // set to "true" before the tooltip appears, so it shows once. Tapping the hint
                // opens the second hint in showReportTutorial.
                if (Objects.equals(TorleviaApp.getPref("his_repo", this), "#")) {
                    TorleviaApp.savePreference("his_repo", "true", this);
                    TextView transition_reports = findViewById(R.id.transition_reports);
                    new Tooltip.Builder(this)
                            .setTitle(getString(R.string.reports_of_transactions))
                            .setMessage(getString(R.string.reports_of_transactions_desc))
                            .setGravity(TooltipGravity.auto)
                            .setAnchorMode(TooltipAnchorMode.outside)
                            .setAnchorView(transition_reports)
                            .setCornerRadius(12)
                            .setTextSize(14)
                            .setOnClickListener(this::showReportTutorial)
                            .build()
                            .show();
                }

                // An empty page is the only signal the user gets that there is no more data.
                if (infos.length() == 0) {
                    ToastHelper.makeErrorToast(this, "no more data ^_^", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Copies the base context's configuration into the override and keeps only the override's
     * uiMode. The override therefore changes night mode only, and every other setting comes from
     * the base resources. A null override is passed through unchanged.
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
     * Click handler with a View parameter. It behaves like the toolbar's up button.
     */
    public void back(View button) {
        onBackPressed();
    }

    /**
     * Row action from HistoryAdapter. It takes the same path as a swipe.
     */
    @Override
    public void onItemAction(int position) {
        submitTransactionReport(position);
    }

    /**
     * The list, adapter and transactions are created before the spinner gets its listener. The
     * spinner reports its first selection after layout, and that handler calls resetPaging and
     * loadHistoryWithProgress, which both need these objects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        AppUtils.init(this);

        // Locale.US keeps the digits in the yyyy-MM-dd text Western whatever the app language is,
        // so the server always receives the same format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Both pickers open on the current date. Each is created once and shown again on every
        // tap.
        Calendar newCalendar = Calendar.getInstance();
        page = 1;
        fromInput = findViewById(R.id.from);
        DatePickerDialog fromDatePickerDialog = new DatePickerDialog(
                fromInput.getContext(),
                R.style.DatePicker,
                (view, year, month, dayOfMonth) -> setFromDate(format, view, year, month, dayOfMonth),
                newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Not focusable, so a tap goes to the click listener and opens the picker instead of the
        // keyboard.
        fromInput.setFocusable(false);
        fromInput.setOnClickListener(view -> showFromDatePicker(fromDatePickerDialog, view));


        toInput = findViewById(R.id.to);
        DatePickerDialog tDatePickerDialog = new DatePickerDialog(
                toInput.getContext(),
                R.style.DatePicker,
                (view, year, month, dayOfMonth) -> setToDate(format, view, year, month, dayOfMonth),
                newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH)
        );
        toInput.setFocusable(false);
        toInput.setOnClickListener(view -> showToDatePicker(tDatePickerDialog, view));
        findViewById(R.id.transition_reports).setOnClickListener(this::openReports);

        refreshLayout = findViewById(R.id.pullToRefresh);

        // This list must exist before HistoryAdapter is constructed on it.
        transactions = new ArrayList();
        recyclerView = findViewById(R.id.transList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter(transactions, this, this);
        recyclerView.setAdapter(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        refreshLayout.setOnRefreshListener(this::onRefresh);

        // Fills index 0 of the three parallel lists together so their indexes stay aligned.
        serviceNames.add(0, getString(R.string.skip));
        serviceIds.add(0, "");
        serviceImages.add(0, "");


        // Loaded again in onResume. The spinner entries below are built only here, once.
        JSONObject payees = TorleviaApp.loadPayees(this);
        this.payeeInfos = payees;
        JSONObject services = TorleviaApp.loadServices(this);
        this.serviceInfos = services;
        Iterator<String> keys = payees.keys();
        JSONObject service;
        JSONObject payee;
        // Only the "ar" language picks the Arabic names. Every other language uses the Name and
        // PayeeName fields.
        boolean isRtl = LanguageHelper.getLanguage().equals("ar");
        // For each payee, every service is scanned. Entries therefore appear grouped by payee, in
        // iteration order.
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                payee = payees.getJSONObject(key);
                Iterator<String> sKeys = services.keys();
                while (sKeys.hasNext()) {
                    String sKey = sKeys.next();
                    service = services.getJSONObject(sKey);
                    // A service is listed only when its Status is "A", IsInquery is present and
                    // false, and its PayeeID equals this payee's key. If a field is missing or has
                    // the wrong type, the catch ends only the current payee's scan, and the
                    // remaining payees are still processed.
                    if (service.getString("Status").equals("A") && service.has("IsInquery") && !service.getBoolean("IsInquery") && service.getString("PayeeID").equals(key)) {
                        if (isRtl) {
                            this.serviceNames.add(service.getString("NameAR") + "  -  " + payee.getString("PayeeNameAR"));
                        } else {
                            this.serviceNames.add(service.getString("Name") + "  -  " + payee.getString("PayeeName"));
                        }
                        this.serviceIds.add(service.getString("id"));
                        this.serviceImages.add( "https://app.wallet.example/API/do/Image?Type=service&ID="  + service.getString("id"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Myjson", "Iter " + e);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // In Arabic the up arrow points right, to match the right-to-left layout.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        // A custom action bar view carries the "History" title, because the default title is
        // hidden just above.
        View customView = inflater.inflate(R.layout.action_bar, null);

        AppHeadTextView actionTitle = customView.findViewById(R.id.actiontitle);
        actionTitle.setText(getString(R.string.History));
        getSupportActionBar().setCustomView(customView);

        serviceSpinner = (Spinner) findViewById(R.id.spinner);
        // Tints the spinner's drop-down background with the icon color.
        serviceSpinner.getBackground().setColorFilter(getResources().getColor(R.color.icon_color), PorterDuff.Mode.SRC_ATOP);
        // This local adapter shadows the HistoryAdapter field. Only the spinner uses it, and the
        // field still refers to the history list adapter.
        ServiceSpinnerAdapter adapter = new ServiceSpinnerAdapter(this, serviceNames, serviceImages, false, true);
        serviceSpinner.setAdapter(adapter);
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Paging is reset before the new id is stored and the load starts, so the new
                // filter begins at page 1 with an empty list.
                resetPaging();
                serviceId = (String) serviceIds.get(i);
                loadHistoryWithProgress();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        serviceSpinner.setSelection(0);

    }
    /**
     * Second step of the first-run hint, opened from the first tooltip. It anchors on the first
     * list row, which HistoryAdapter supplies.
     */
    private void showReportTutorial(View view)
    {
        new Tooltip.Builder(this)
                .setTitle(getString(R.string.submit_report))
                .setMessage(getString(R.string.submit_report_desc))
                .setGravity(TooltipGravity.center)
                .setAnchorMode(TooltipAnchorMode.anywhere)
                .setAnchorView(adapter.getFirstItemView())
                .setCornerRadius(12)
                .setTextSize(14)
                .build()
                .show();
    }



    /**
     * Opens the screen that shows reports already submitted.
     */
    private void openReports(View view) {
        startActivity(new Intent(this, HistoryReportsActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The spinner is locked while the activity is paused and unlocked in onResume.
        serviceSpinner.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the cached payee and service data. The spinner's entries are not rebuilt from
        // it.
        JSONObject payees = TorleviaApp.loadPayees(this);
        this.payeeInfos = payees;
        JSONObject services = TorleviaApp.loadServices(this);
        this.serviceInfos = services;

        serviceSpinner.setEnabled(true);
    }

    /**
     * Sends the same filters as the history request, but always with Page 1, to
     * Disputes/do/GetTicketResponse. On success it only logs the answer. If either date field's
     * text is null, requireNonNull throws, the outer catch logs it, and no request is made.
     */
    public void fetchTicketResponse() {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("Lang", LanguageHelper.getLanguage());
            Editable text = this.fromInput.getText();
            Objects.requireNonNull(text);
            requestData.put("From", text.toString());
            text = this.toInput.getText();
            Objects.requireNonNull(text);
            requestData.put("To", text.toString());
            requestData.put("ServiceID", serviceId);
            requestData.put("Page", 1);
            Log.e("request", requestData.toString());
            ApiClient.request(true,"Disputes/do/GetTicketResponse", requestData, this, new ApiClient.ApiCallback2() {
                        @Override
                        public void onError(@NonNull VolleyError error) {
                            try {
                                // networkResponse is null when no HTTP response arrived, for
                                // example on a timeout. The resulting exception is caught, and
                                // only the generic toast below appears.
                                if (error.networkResponse.statusCode == 401) {
                                    ToastHelper.makeToast(HistoryActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                                    // NEW_TASK together with CLEAR_TASK empties the task, so the
                                    // sign-in screen becomes the only activity in it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs for every error, including after a 401 has already opened the
                            // sign-in screen.
                            ToastHelper.makeToast(HistoryActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                        }
                        @Override
                        public void onSuccess(JSONObject answer) {
                                Log.e("history is", answer.toString());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by pull-to-refresh. It requests the current page from History without a progress
     * dialog, and first sends the ticket-response request.
     */
    public void loadHistory() {
        fetchTicketResponse();
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("Lang", LanguageHelper.getLanguage());
            Editable text = this.fromInput.getText();
            Objects.requireNonNull(text);
            requestData.put("From", text.toString());
            text = this.toInput.getText();
            Objects.requireNonNull(text);
            requestData.put("To", text.toString());
            requestData.put("ServiceID", serviceId);
            // Uses the current page, so successive refreshes walk forward through the pages until
            // resetPaging runs.
            requestData.put("Page", this.page);
            ApiClient.get(true,"History", requestData, this, new ApiClient.ApiCallback2() {
                        @Override
                        public void onError(@NonNull VolleyError error) {
                            try {
                                if (error.networkResponse.statusCode == 401) {
                                    ToastHelper.makeToast(HistoryActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ToastHelper.makeToast(HistoryActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                        }
                        @Override
                        public void onSuccess(JSONObject answer) {
                            parseHistoryResponse(answer);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when a filter changes. It shows a non-cancelable spinner dialog that both callbacks
     * dismiss, so the user cannot act on a stale list until the first page has loaded.
     */
    public void loadHistoryWithProgress() {
        try {
            ProgressDialog progress;
            progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.setTitle("");
            progress.setMessage(getString(R.string.loading));
            progress.show();
            JSONObject requestData = new JSONObject();
            Editable text = this.fromInput.getText();
            Objects.requireNonNull(text);
            requestData.put("From", text.toString());
            text = this.toInput.getText();
            Objects.requireNonNull(text);
            requestData.put("To", text.toString());
            requestData.put("Page", this.page);
            requestData.put("ServiceID", serviceId);
            requestData.put("Lang", LanguageHelper.getLanguage());

            ApiClient.get(true,"History", requestData, this, new ApiClient.ApiCallback2() {
                        @Override
                        public void onError(@NonNull VolleyError error) {
                            progress.dismiss();
                            try {
                                if (error.networkResponse.statusCode  == 401) {
                                    ToastHelper.makeToast(HistoryActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ToastHelper.makeToast(HistoryActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                        }
                        @Override
                        public void onSuccess(JSONObject answer) {
                            progress.dismiss();
                            parseHistoryResponse(answer);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view argument is unused. It only lets the method serve as a click listener.
     */
    private  static void showToDatePicker(DatePickerDialog datePickerDialog, View view) {
        datePickerDialog.show();
    }

    private  static void showFromDatePicker(DatePickerDialog datePickerDialog, View view) {
        datePickerDialog.show();
    }

    /**
     * DatePicker months start at 0, as Calendar's do, so the values pass straight into set(). The
     * time of day from getInstance() is dropped by the date-only format. A new date clears the
     * list and reloads from page 1.
     */
    private void setToDate(SimpleDateFormat format, DatePicker dp, int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, dayOfMonth);
        this.toInput.setText(format.format(date.getTime()));
        resetPaging();
        loadHistoryWithProgress();
    }

    /**
     * Same as setToDate, but for the start of the range.
     */
    private void setFromDate(SimpleDateFormat format, DatePicker dp, int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, dayOfMonth);
        this.fromInput.setText(format.format(date.getTime()));
        resetPaging();
        loadHistoryWithProgress();
    }


    /**
     * serviceInfos and payeeInfos are replaced with fresh data in onCreate and onResume.
     */
    private JSONObject serviceInfos = new JSONObject();
    private JSONObject payeeInfos = new JSONObject();
    /**
     * Infos is stored as a string and parsed back into a JSONObject here. If it is not valid JSON,
     * the catch ends the method, so no report flow starts and the row is not removed. Otherwise
     * the row is removed right after handleServiceReport returns, whichever branch ran, before the
     * user acts on any dialog it opened.
     */
    private void submitTransactionReport(int position) {
        Transaction t = (Transaction)  transactions.get(position);
        try {
            JSONObject messageToSend = new JSONObject();
            messageToSend.put("Message", t.message);
            messageToSend.put("Code", t.code);
            messageToSend.put("TransNum", t.transNum);
            messageToSend.put("ServiceID", t.serviceId);
            messageToSend.put("Date", t.date);
            messageToSend.put("Time", t.time);
            messageToSend.put("Status", t.status);
            messageToSend.put("Infos", new JSONObject(t.infos));
            messageToSend.put("serviceName", t.serviceName);

            handleServiceReport(((Transaction) transactions.get(position)).serviceId, messageToSend);
            adapter.removeItem(position);

        }   catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the dispute ticket. User id and phone come from saved preferences, the card number
     * comes from the transaction's Infos, and the app, OS and device versions are added. A success
     * toast needs both Status true and Code "0", and either way the server's Message is shown. A
     * missing key in the reply gives the something_wrong toast instead.
     */
    private void sendTicket(String text, String service, JSONObject messageToSend) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("TransactionID", messageToSend.getString("TransNum") );
            postData.put("ServiceID", service);
            postData.put("UserID", TorleviaApp.getPref("ID", this));
            postData.put("Pan", getCardNumber(messageToSend));
            postData.put("Phone", TorleviaApp.getPref("Phone", this));
            postData.put("Lang", LanguageHelper.getLanguage());
            postData.put("Notes", text);
            postData.put("AndroidVersion", TorleviaApp.getSdkVersion());
            postData.put("AppVersion", TorleviaApp.getAppVersionName(this));
            postData.put("DeviceVersion", AppUtils.getDeviceVersion());

            ApiClient.request(true, "Disputes/do/NewTicket", postData, this, new ApiClient.ApiCallback2() {
                @Override
                public void onError(@NonNull VolleyError error) {
                    error.printStackTrace();
                    Log.d("myapp error", String.valueOf(error.getMessage()));
                    ToastHelper.makeToast(HistoryActivity.this, HistoryActivity.this.getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Toast toast;
                        if (response.getBoolean("Status") && response.getString("Code").equals("0")) {
                            toast = ToastHelper.makeSuccessToast(HistoryActivity.this, response.getString("Message"), Toast.LENGTH_LONG);
                        } else {
                            toast = ToastHelper.makeErrorToast(HistoryActivity.this, response.getString("Message"), Toast.LENGTH_LONG);
                        }
                        toast.show();
                        Log.e("res",  "" + response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastHelper.makeToast(HistoryActivity.this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The branches are checked in order. One service id only shows a toast. Known providers and
     * the next id just replace text and fall through to the WhatsApp dialog at the end. Two ids
     * open their own WhatsApp dialogs and return. One id opens the call dialog. Every other id
     * opens the notes form, which sends a ticket.
     */
    private void handleServiceReport(String service, JSONObject messageToSend) {
        String message = getString(R.string.redirect_to_whatsapp);
        // A fixed Arabic opening line. The branches that go on to a WhatsApp dialog replace it
        // with their own line.
        String text = "السلام عليكم لدي مشكلة";
        int title = R.string.redirect;
        int confirmAction = R.string.keep;

        if (Objects.equals(service, "5c7f437c-5143-42d5-ba3e-b651b67bf5f5")) {
            ToastHelper.makeToast(this, getString(R.string.cannot_submit_balance_inquiry), Toast.LENGTH_LONG).show();
            return;
        } else if (TorleviaApp.isKnownProviderId(service)) {
            text = "السلام عليكم لدي مشكلة في هذا الكرت\n";
        } else if (Objects.equals(service, "ccb4f8af-ebb5-458e-9335-2ffaaf364129"))
        {
            text = "السلام عليكم لدي مشكلة في تغير الرقم السري للانترنت\n";
        } else if (Objects.equals(service, "5491ad16-3c37-4ce5-82ce-87ee8f0aea9c"))
        {
            // Assigns the same values as the defaults above. Only the text and the phone number
            // differ from the fall-through path.
            confirmAction = R.string.keep;
            message = getString(R.string.redirect_to_whatsapp);
            text = "السلام عليكم لدي مشكلة في شحن ترحال بلس\n";
            title = R.string.redirect;
            String phone = "+15555550100";
            showWhatsappDialog(title, confirmAction, message, text, phone, messageToSend);
            return;
        } else if (Objects.equals(service, "dfa32789-5bf4-4121-9cd6-7f396f824d7b"))
        {
            confirmAction = R.string.open_whatsapp;
            message = getString(R.string.almogran);
            // dialogMessage is set here, but showWhatsappDialog takes its message as a parameter
            // and does not read this field.
            dialogMessage = message;
            text = "السلام عليكم لدي مشكلة في دفع فاتورة المقرن\n";
            title = R.string.open_whatsapp;
            String phone = "+15555550101";
            showWhatsappDialog(title, confirmAction, message, text, phone, messageToSend);
            return;
        } else if (Objects.equals(service, "690a380a-f681-4b87-a3ee-c81c04e99255"))
        {
            // showCallDialog reads dialogMessage. phoneNumber is read later by dialPhone, once the
            // call is confirmed and the permission is held.
            phoneNumber = "2511";
            dialogMessage = getString(R.string.mohe);
            showCallDialog();
            return;
        } else {
            // Any other service: ask for notes and open a dispute ticket
            androidx.appcompat.app.AlertDialog.Builder alert =  new androidx.appcompat.app.AlertDialog.Builder(HistoryActivity.this);
            View view = this.getLayoutInflater().inflate(R.layout.report_tranaction_form, null);
            alert.setView(view);
            EditText message_input = (EditText) view.findViewById(R.id.label_report);
            androidx.appcompat.app.AlertDialog dialog = alert.create();
            Button cancel = (Button) view.findViewById(R.id.cancel);
            cancel.setOnClickListener((v) -> {
                dismissDialog(dialog, v);
            });
            Button report = (Button) view.findViewById(R.id.send_report);

            // In Arabic the two buttons swap their left-rounded and right-rounded backgrounds, to
            // match the mirrored layout.
            if ( LanguageHelper.getLanguage().equalsIgnoreCase("ar")) {
                cancel.setBackground(ContextCompat.getDrawable(this, R.drawable.leftround));
                report.setBackground(ContextCompat.getDrawable(this, R.drawable.rightround));
            }
            report.setOnClickListener((v) -> {
                HistoryActivity.this.sendReportFromForm(dialog, message_input, service ,messageToSend, v);
            });

            dialog.show();
            return;
        }
        // Reached only from the known-provider branch and the branch right after it, which both
        // fall through with their own text.
        showWhatsappDialog(title, confirmAction, message, text, "+15555550100", messageToSend);
    }

    /**
     * The form is closed before the request is sent. The notes text is read when the button is
     * tapped.
     */
    private void sendReportFromForm(androidx.appcompat.app.AlertDialog dialog, EditText message_input, String service, JSONObject messageToSend, View v) {
        dialog.dismiss();
        String text = message_input.getText().toString();
        sendTicket(text, service, messageToSend);
    }

    private static void dismissDialog(androidx.appcompat.app.AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Starts from the given opening text, then adds name and phone from preferences, then service,
     * date and time, transaction number and status. Code and Message are added only when Status
     * reads as false and Code is not "1". If Status is neither a boolean nor the text true/false,
     * getBoolean throws, and the catch returns the text built so far without the Infos lines.
     */
    private String buildReportText(String text, JSONObject messageToSend) {
        final StringBuilder sb = new StringBuilder(text);
        sb
                .append(getString(R.string.name))
                .append(": ")
                .append(TorleviaApp.getPref("Name", this))
                .append("\n")
                .append(getString(R.string.phone))
                .append(": ")
                .append(TorleviaApp.getPref("Phone", this))
                .append("\n");
        try {
            sb
                    .append(getString(R.string.service))
                    .append(": ")
                    .append(messageToSend.getString("serviceName"))
                    .append("\n");
            if (messageToSend.has("Date")) {
                sb
                        .append(getString(R.string.date))
                        .append(": ")
                        .append(messageToSend.getString("Date"));
                if (messageToSend.has("Time")) {
                    sb
                            .append(" - ")
                            .append(messageToSend.getString("Time"));
                }
                sb.append("\n");
            }
            if (messageToSend.has("TransNum")) {
                sb
                        .append(getString(R.string.trans))
                        .append(": ")
                        .append(messageToSend.getString("TransNum"))
                        .append("\n");
            }


            if (messageToSend.has("Status")) {
                sb
                        .append(getString(R.string.status))
                        .append(": ")
                        .append(messageToSend.getString("Status"))
                        .append("\n");
                if (!messageToSend.getBoolean("Status")) {
                    if (messageToSend.has("Code") && !messageToSend.get("Code").toString().equals("1")){
                        sb
                                .append(getString(R.string.code))
                                .append(": ")
                                .append(messageToSend.getString("Code"))
                                .append("\n");
                        if (messageToSend.has("Message"))
                        {
                            sb
                                    .append(getString(R.string.message))
                                    .append(": ")
                                    .append(messageToSend.getString("Message"))
                                    .append("\n");
                        }
                    }
                }
            }
            // In reports from submitTransactionReport, Infos is a JSONObject. Removing ##AMOUNT##
            // changes that object inside messageToSend itself, not a copy.
            JSONObject transInfos = new JSONObject();
            if (messageToSend.has("Infos") && !messageToSend.getString("Infos").equals("null")){
                transInfos = messageToSend.getJSONObject("Infos");
            }
            transInfos.remove("##AMOUNT##");

            Iterator<String> keys = transInfos.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sb
                        .append(key)
                        .append(": ");
                // Card fields are the key PAN or any key containing the given Arabic fragment,
                // which is also a prefix of the fallback key read by getCardNumber. Their value is
                // passed to findCardKey with the user id instead of being written out directly.
                if (key.equals("PAN") || key.contains("رقم البطاق")) {
                    String transValue = transInfos.getString(key);
                    sb.append(TorleviaApp.findCardKey(TorleviaApp.getPref("ID", this), transValue, this));
                } else {
                    sb.append(transInfos.getString(key));
                }
                sb.append("\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Confirming leads through onCallConfirmed to callSupport. Cancel, or a tap outside the
     * dialog, closes it without calling.
     */
    private void showCallDialog() {
        AlertDialog.Builder alert =  new AlertDialog.Builder(HistoryActivity.this, AlertDialog.THEME_HOLO_DARK);
        alert.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.make_call)
                .setPositiveButton(R.string.make_call, (dialog, whichButton) -> onCallConfirmed(dialog, whichButton))
                .setNegativeButton(getString(R.string.cancel), null);
        alert.setMessage(dialogMessage);
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        //show the popup window
        dialog.show();
    }

    private void onCallConfirmed(DialogInterface dialog, int whichButton) {
        callSupport();
    }

    /**
     * Without the CALL_PHONE permission, an explanation dialog is shown first and its Allow button
     * launches the system request. With the permission already granted, the call starts at once.
     */
    private void callSupport() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builder.setIcon(R.drawable.ic_lock_black_24dp)
                    .setTitle(getString(R.string.allow_make_call))
                    .setMessage(getString(R.string.allow_call_message))
                    .setPositiveButton(R.string.allow, (dialog, which) -> launchPermissionRequest(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> cancelDialog(dialog, which)).show();
        } else {
            dialPhone();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void launchPermissionRequest(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.CALL_PHONE);
    }

    /**
     * If the permission is denied, nothing happens. If it is granted, the call is placed through
     * CallThread.
     */
    private void onCallPermissionResult(Boolean granted) {
        if (granted) {
            CallThread callSupportThread = new CallThread();
            callSupportThread.start();
        }
    }

    // Places the support call once the permission has been granted
    private class CallThread extends Thread {
        @Override
        public void run() {
            runOnUiThread(HistoryActivity.this::dialPhone);
        }
    }

    /**
     * Reached only after the permission check in callSupport or a grant in onCallPermissionResult.
     * ACTION_CALL dials phoneNumber right away, without a dialer confirmation.
     */
    @SuppressLint("MissingPermission")
    private void dialPhone() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }
    /**
     * Tries the regular WhatsApp package first and then the business one. If neither is installed,
     * it shows a toast and sends nothing. The report text is built when the button is tapped, from
     * the same messageToSend.
     */
    private void openWhatsapp(String phone, String text, JSONObject messageToSend, DialogInterface dialog, int whichButton) {
        String packageName = "com.whatsapp";
        if (!HistoryAdapter.isPackageInstalled(HistoryActivity.this, packageName)) {

            packageName = "com.whatsapp.w4b";
            if (!HistoryAdapter.isPackageInstalled(HistoryActivity.this, packageName)) {
                Toast.makeText(HistoryActivity.this, getString(R.string.whatsapp_not_install), Toast.LENGTH_LONG).show();
                return;
            }
        }
        ResultActivity.sendWhatsApp(HistoryActivity.this, packageName, phone, buildReportText(text, messageToSend));

    }

    /**
     * title and confirmAction are string resource ids, while message is already a string. The
     * positive button opens WhatsApp to the given phone number with the report text.
     */
    private void showWhatsappDialog(int title, int confirmAction, String message, String text, String phone, JSONObject messageToSend) {
        AlertDialog.Builder alert =  new AlertDialog.Builder(HistoryActivity.this, AlertDialog.THEME_HOLO_DARK);
        alert.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
                .setPositiveButton(getString(confirmAction), (dialogInterface, whichButton) -> openWhatsapp(phone, text, messageToSend, dialogInterface, whichButton))
                .setNegativeButton(getString(R.string.cancel), null);
        alert.setMessage(message);
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        //show the popup window
        dialog.show();
    }

    /**
     * Reads PAN from Infos, or else the Arabic card-number key. If Infos or both keys are missing,
     * JSONException is thrown and "" is returned, so the ticket is still sent with an empty Pan.
     */
    private String getCardNumber(JSONObject messageToSend) {
        try {
            JSONObject transInfos = messageToSend.getJSONObject("Infos");
            if (transInfos.has("PAN")) {
                return transInfos.getString("PAN");
            } else {
                return transInfos.getString("رقم البطاقه");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return  "";
        }
    }
}
