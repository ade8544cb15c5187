package com.torlevia.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import service.ServiceInfo;
import utils.LanguageHelper;

/**
 * The main screen after sign-in: the services the user can pay.
 */
public class HomeActivity extends AppCompatActivity {

    // The phone's contacts, read once by the payment screens
    public static List contacts;

    // The screens that Home's menu opens, by menu item
    private static final Map<Integer, Class<?>> SCREENS = new HashMap<>();

    static {
        SCREENS.put(R.id.my_inputs, MyInputsActivity.class);
        SCREENS.put(R.id.scan_qr, qr_scanActivity.class);
        SCREENS.put(R.id.cards, CardsActivity.class);
        SCREENS.put(R.id.history, HistoryActivity.class);
        SCREENS.put(R.id.reports, HistoryReportsActivity.class);
        SCREENS.put(R.id.summary, SummaryActivity.class);
        SCREENS.put(R.id.faq, FAQActivity.class);
        SCREENS.put(R.id.problems, ProblemSuggestionActivity.class);
        SCREENS.put(R.id.contact, ContactActivity.class);
        SCREENS.put(R.id.profile, UserActivity.class);
        SCREENS.put(R.id.offers, OffersActivity.class);
        SCREENS.put(R.id.rates, CurrenciesActivity.class);
        SCREENS.put(R.id.tirhal, TirhalActivity.class);
        SCREENS.put(R.id.kyc, com.torlevia.pay.kyc.MainActivity.class);
    }

    final ArrayList<String> serviceNames = new ArrayList<>();
    final ArrayList<ServiceInfo> serviceInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.services);

        loadServices();
        ListView servicesView = findViewById(R.id.services);
        servicesView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, serviceNames));
        servicesView.setOnItemClickListener((parent, view, position, id) -> openService(serviceInfos.get(position), view));
    }

    private void openService(ServiceInfo service, View view) {
        ServiceDetailsActivity.start2(this, service.name, service.name, service.imageUrl, view, view, service.id, service.fields,
                service.inqServiceId, service.payeeKey, service.inqServiceName, service.paymentMethod, service.isQr, false, "", "", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    // Opens the screens that start from here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen = SCREENS.get(item.getItemId());
        if (screen != null) {
            startActivity(new Intent(this, screen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The form's view of a catalogue entry, as a scanned QR builds it
    private static ServiceInfo serviceInfo(JSONObject service, JSONObject payee, JSONObject services, String nameKey) throws JSONException {
        ServiceInfo info = new ServiceInfo();
        info.id = service.getString("id");
        info.name = service.getString(nameKey);
        info.inqServiceId = service.has("InqServiceID") ? service.getString("InqServiceID") : "#";
        if (!info.inqServiceId.equals("#")) {
            info.inqServiceName = services.getJSONObject(info.inqServiceId).getString(nameKey);
        }
        info.imageUrl = "https://app.wallet.example/API/do/Image?Type=service&ID=" + info.id;
        info.payeeKey = payee.has("PayeeKey") ? payee.getString("PayeeKey") : "";
        info.fields = service.getJSONArray("Fields").toString();
        info.paymentMethod = service.getString("PaymentMethod");
        info.isQr = service.has("IsQR") && service.getBoolean("IsQR");
        return info;
    }

    // Lists the active payment services of each payee, as the history filter does
    private void loadServices() {
        JSONObject payees = TorleviaApp.loadPayees(this);
        JSONObject services = TorleviaApp.loadServices(this);
        boolean isRtl = LanguageHelper.getLanguage().equals("ar");
        Iterator<String> keys = payees.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                JSONObject payee = payees.getJSONObject(key);
                Iterator<String> sKeys = services.keys();
                while (sKeys.hasNext()) {
                    JSONObject service = services.getJSONObject(sKeys.next());
                    if (service.getString("Status").equals("A") && service.has("IsInquery") && !service.getBoolean("IsInquery") && service.getString("PayeeID").equals(key)) {
                        if (isRtl) {
                            serviceNames.add(service.getString("NameAR") + "  -  " + payee.getString("PayeeNameAR"));
                        } else {
                            serviceNames.add(service.getString("Name") + "  -  " + payee.getString("PayeeName"));
                        }
                        serviceInfos.add(serviceInfo(service, payee, services, isRtl ? "NameAR" : "Name"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
