/*
 * Shows offers fetched from the "Offer" endpoint as a list of header and detail pairs with an
 * image above it. onCreate sets up the toolbar and sends a request that carries only the current
 * language. On success, the entries under Infos.Offers are split into two parallel lists for
 * InfoListAdapter, and the offer image is loaded through Glide. On error, a 401 leads to
 * SigningActivity in a new task, and the connection-error toast shows whatever the error.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppHeadTextView;

import utils.LanguageHelper;
import helpers.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import adapters.InfoListAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import toast.ToastHelper;

public class OffersActivity extends AppCompatActivity {
    ListView offersListView;

    ImageView offerImageView;
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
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
        setContentView(R.layout.activity_offers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        // requireNonNull throws if setSupportActionBar left no action bar, rather than failing
        // later on a null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View viewActionBar = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView abt = viewActionBar.findViewById(R.id.actiontitle);
        abt.setText(getString(R.string.Offers));
        getSupportActionBar().setCustomView(viewActionBar);

        offerImageView = findViewById(R.id.offerImage);
        offersListView = findViewById(R.id.offers);
        // The body holds only Lang; if the put fails, the request is still sent with an empty
        // body.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Lang", LanguageHelper.getLanguage());
        }catch (Exception e){
            e.printStackTrace();
        }
        ApiClient.request(true, "Offer",jsonObject, this, new ApiClient.ApiCallback2() {
            @Override
            public void onError(VolleyError error) {
                try {
                    // A null error or networkResponse throws here and is caught. The err_connect
                    // toast below appears after every error, including after the 401 redirect.
                    if (error.networkResponse.statusCode == 401) {
                        ToastHelper.makeToast(OffersActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastHelper.makeToast(OffersActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Without Infos, neither the list nor the image is filled.
                if (jsonObject.has("Infos")){
                    try {
                        JSONObject offers = jsonObject.getJSONObject("Infos");
                        // When Offers is absent, the list stays empty but the image is still
                        // requested.
                        if (offers.has("Offers")){
                            offers = offers.getJSONObject("Offers");
                            Iterator<String> it = offers.keys();
                            ArrayList<String> offerHeaders = new ArrayList<>();
                            ArrayList<String> offerDetails = new ArrayList<>();
                            // Header and Details are added together, so index n refers to the same
                            // offer in both lists. An offer missing either field aborts the loop;
                            // the catch below then skips both the adapter and the image.
                            while (it.hasNext()){
                                JSONObject offer = offers.getJSONObject(it.next());
                                offerHeaders.add(offer.getString("Header"));
                                offerDetails.add(offer.getString("Details"));
                            }
                            InfoListAdapter offerAdapter = new InfoListAdapter(OffersActivity.this,offerHeaders,offerDetails);
                            offersListView.setAdapter(offerAdapter);
                        }
                        // The offer image is served behind the user's bearer token
                        GlideUrl url = new GlideUrl("https://app.wallet.example/API/do/offer", new LazyHeaders.Builder()
                                .addHeader("Authorization", "Bearer " + TorleviaApp.getPref("Token", OffersActivity.this))
                                .build());
                        // The bundled offer drawable shows until the remote image loads.
                        Glide.with(OffersActivity.this).load(url).placeholder(R.drawable.offer).into(offerImageView);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });

    }
}
