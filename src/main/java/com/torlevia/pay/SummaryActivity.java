/*
 * Shows a pie chart of history totals for a date range picked by the user. Picking either date
 * writes it as yyyy-MM-dd into its field, shows a "loading" chart, and calls fetchHistoryChart.
 * That call posts From, To and Lang to HistoryChart. On success, showSummaryChart turns each key
 * of Infos into one coloured slice. A 401 error sends the user back to SigningActivity with a
 * fresh task. Any other error shows a connection toast.
 */
package com.torlevia.pay;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.android.volley.VolleyError;

import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONObject;

import toast.ToastHelper;

import helpers.ApiClient;
import utils.LanguageHelper;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;

public class SummaryActivity extends AppCompatActivity {
    AppEditText fromDateEdit;
    AppEditText toDateEdit;
    PieChartView chart;

    /**
     * Slice colours used in order. showSummaryChart wraps its index after six slices.
     */
    String[] chartColors = {
            "#70ad47", "#ea6a3e", "#f9cb2d", "#00c5dc", "#716aca", "#f4516c"
    };

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void applyOverrideConfiguration(final Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            final int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Sends both dates as the fields currently show them, so a field that was never picked is sent
     * as empty text. The non-cancellable progress dialog is dismissed in both callbacks.
     */
    public void fetchHistoryChart() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.loading));

            progressDialog.show();

            JSONObject params = new JSONObject();
            params.put("From", fromDateEdit.getText().toString());
            params.put("To", toDateEdit.getText().toString());
            params.put("Lang", LanguageHelper.getLanguage());

            ApiClient.ApiCallback2 callback = new ApiClient.ApiCallback2() {

                @Override
                public void onSuccess(JSONObject response) {
                    progressDialog.dismiss();
                    showSummaryChart(response);
                }

                @Override
                public void onError(VolleyError error) {
                    progressDialog.dismiss();
                    try {
                        // 401: the session has expired, go back to sign in
                        if(error.networkResponse.statusCode == 401){
                            ToastHelper.makeToast(SummaryActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(SummaryActivity.this.getApplicationContext(),
                                    SigningActivity.class);
                            // CLEAR_TASK together with NEW_TASK removes every screen of the
                            // current task, so back cannot return to this one after sign-in.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            SummaryActivity.this.startActivity(intent);
                            SummaryActivity.this.finish();
                            return;
                        }
                }catch (Exception e) {
                    e.printStackTrace();
                    }
                    ToastHelper.makeToast(SummaryActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();

                }
            };
            ApiClient.request(true,"HistoryChart", params, SummaryActivity.this, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty slice list with only the center text is a placeholder until the server answers. It
     * stays on screen if the response has Status other than "true".
     */
    public void showLoadingChart(){
        List pieData = new ArrayList<>();
        PieChartData pieChartData = new PieChartData(pieData);

        pieChartData.setHasLabels(true).setValueLabelTextSize(14);
        pieChartData.setHasCenterCircle(true).setCenterText1(getString(R.string.loading)).setCenterText1FontSize(20).setCenterText1Color(Color.parseColor("#0097A7"));

        chart.setPieChartData(pieChartData);
    }

    public void showSummaryChart(JSONObject chartData){

        try {
            // Status is read as a string, so a JSON true and "true" both pass. Any other status
            // leaves the chart unchanged.
            if(chartData.getString("Status").equals("true")) {
                JSONObject infos = chartData.getJSONObject("Infos");
                List pieData = new ArrayList<>();
                Iterator<String> keys = infos.keys();
                int i=0;
                DecimalFormat formatter = (DecimalFormat)NumberFormat.getNumberInstance(new Locale("en","UK"));
                // Groups thousands and keeps at most two decimals. For example, 1234.567 is
                // formatted as "1,234.57" and 500.0 as "500".
                formatter.applyPattern("###,###.##");
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Each value in Infos is read as text and parsed as a float. A non-numeric
                    // value throws, which is caught below, and the chart keeps the placeholder.
                    float value = Float.parseFloat(infos.getString(key));

                    // For example, the seventh key gets index 0 again, which is the colour
                    // "#70ad47".
                    SliceValue item = new SliceValue(value, Color.parseColor(chartColors[i]));
                    item.setLabel(key+"\n"+formatter.format(value));
                    pieData.add(item);
                    i++;
                    // colors repeat after the sixth slice
                    if(i==6) i=0;
                }
                PieChartData pieChartData = new PieChartData(pieData);

                pieChartData.setHasLabels(true).setValueLabelTextSize(12);
                pieChartData.setHasCenterCircle(true).setCenterText1(getString(R.string.summary)).setCenterText1FontSize(20).setCenterText1Color(Color.WHITE);

                chart.setPieChartData(pieChartData);

                // A fresh iterator is needed because the loop used up the first one. An empty
                // Infos still replaces the placeholder with an empty chart before the toast.
                if(!infos.keys().hasNext()) {
                    ToastHelper.makeInfoToast(this,"no data ^_^", Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        chart = (PieChartView) findViewById(R.id.chart);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(LanguageHelper.getLanguage().equals("ar")){
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.action_bar, null);
        AppHeadTextView title = ((AppHeadTextView) customView.findViewById(R.id.actiontitle));
        title.setText(getString(R.string.summary));

        getSupportActionBar().setCustomView(customView);

        // Locale.US keeps the digits Western in the yyyy-MM-dd string sent to the server, even
        // when the app language is Arabic.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        Calendar myCalendar = Calendar.getInstance();


        fromDateEdit = (AppEditText) findViewById(R.id.from);
        // Both pickers open on today's date. Each pick formats the date into its field and then
        // loads the chart again.
        final DatePickerDialog from = new DatePickerDialog(fromDateEdit.getContext() , R.style.DatePicker,(view, year, monthOfYear, dayOfMonth) -> {
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, monthOfYear, dayOfMonth);
            fromDateEdit.setText(dateFormat.format(newDate.getTime()));
            showLoadingChart();
            fetchHistoryChart();

        },myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        // Not focusable, so a tap opens the date dialog instead of the keyboard and the date can
        // only be set through the picker.
        fromDateEdit.setFocusable(false);
        fromDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                from.show();
            }
        });

        toDateEdit = (AppEditText) findViewById(R.id.to);
        // The same setup as the From picker, but writing to the To field. Changing either end of
        // the range loads the chart again.
        final DatePickerDialog to = new DatePickerDialog(toDateEdit.getContext(),R.style.DatePicker , (view, year, monthOfYear, dayOfMonth) -> {
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, monthOfYear, dayOfMonth);
            toDateEdit.setText(dateFormat.format(newDate.getTime()));
            showLoadingChart();
            fetchHistoryChart();

        },myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        toDateEdit.setFocusable(false);
        toDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                to.show();
            }
        });

    }
}
