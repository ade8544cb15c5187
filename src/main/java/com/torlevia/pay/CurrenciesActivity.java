/*
 * Shows exchange rates. onCreate sets up the toolbar and list view, then loadRates sends a "Rates"
 * request through ApiClient with the current language. On success, each entry of the Infos array
 * becomes a CurrencyRate with an image address built from its ID, and the list is bound to a
 * CurrencyAdapter. On failure, a connection error toast appears.
 */
package com.torlevia.pay;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppHeadTextView;

import helpers.ApiClient;
import utils.LanguageHelper;

import java.util.ArrayList;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastHelper;

import currency.CurrencyAdapter;
import currency.CurrencyRate;

public class CurrenciesActivity extends AppCompatActivity {


    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up acts like back.
        onBackPressed();
        return true;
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currencies);


        Toolbar toolbar = findViewById(R.id.toolbar);

        // In Arabic the navigation icon is a right-pointing chevron to match right-to-left
        // reading.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);



        View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView mTitleTextView = mCustomView.findViewById(R.id.actiontitle);
        mTitleTextView.setText(getString(R.string.currencies));
        getSupportActionBar().setCustomView(mCustomView);

        // Must be assigned before loadRates, because the response callback sets its adapter.
        ratesList = findViewById(R.id.currencies);

        loadRates();

    }

    ListView ratesList;

    private void loadRates() {


        JSONObject json = new JSONObject();
        try {
            // If put fails, the request is still sent, just without Lang.
            json.put("Lang", LanguageHelper.getLanguage());
        } catch (Exception e) {

            e.printStackTrace();
        }


        ApiClient.request(true, "Rates", json, CurrenciesActivity.this, new ApiClient.ApiCallback2() {
            @Override
            public void onSuccess(JSONObject result) {


                ArrayList currencies = new ArrayList();
                // A response without Infos leaves the list empty and shows no message.
                if (result.has("Infos")) {
                    JSONObject info;
                    try {
                        JSONArray Infos = result.getJSONArray("Infos");
                        for (int i = 0; i < Infos.length(); i++) {
                            info = Infos.getJSONObject(i);
                            // Each rate's icon is fetched from the API's image endpoint using the
                            // entry's ID.
                            String image = "https://app.payments.example/API/do/Image?Type=currency&ID=" + info.getString("ID");
                            currencies.add(new CurrencyRate(image, info.getString("Name"), info.getString("Date"), info.getString("Time"), info.getString("Rate")));

                        }

                        // The adapter is set only after every entry parses, so one malformed entry
                        // leaves the whole list empty.
                        CurrencyAdapter adapter = new CurrencyAdapter(CurrenciesActivity.this, currencies);
                        ratesList.setAdapter(adapter);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

            }

            @Override
            public void onError(VolleyError error) {
                // Every request failure shows the same connection error, whatever the cause.
                ToastHelper.makeErrorToast(CurrenciesActivity.this, CurrenciesActivity.this.getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            }
        });


    }


}
