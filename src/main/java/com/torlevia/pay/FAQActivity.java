/*
 * Shows the FAQ screen. On creation it shows a blocking spinner, posts the app language to the
 * GetFAQ endpoint and, on success, merges the returned entries into a list cached in preferences
 * before showing that list in a RecyclerView. The search view from the options menu filters the
 * list by question text as the user types, and it hides the toolbar title while it has focus.
 * faqList holds every loaded entry and is the source for each filter. adapter and searchView are
 * created later, so filtering and the up arrow check for them first.
 */
package com.torlevia.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.FaqAdapter;

import com.torlevia.pay.views.AppHeadTextView;

import model.FaqItem;

import helpers.ApiClient;
import utils.LanguageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastHelper;

public class FAQActivity extends AppCompatActivity {

    /**
     * Full list in sorted order. The adapter only receives filtered copies built from it, so an
     * empty query shows every entry again.
     */
    private final ArrayList<FaqItem> faqList = new ArrayList<>();
    /**
     * Null until handleFaqResponse succeeds.
     */
    private FaqAdapter adapter;
    /**
     * Set in onCreateOptionsMenu, so it can be null before the menu is built.
     */
    private SearchView searchView;
    private AppHeadTextView titleView;

    /**
     * An entry matches when its lowercased question contains message. The caller lowercases the
     * query, so the test ignores case, and an empty query matches all entries. For example, "pay"
     * keeps "How do I Pay?" but drops "Refunds".
     */
    private void filterFaqs(String message) {
        // nothing to search before the FAQ has arrived
        if (adapter == null) {
            return;
        }
        ArrayList<FaqItem> filteredFaqs = new ArrayList<>();
        for (int i = 0; i < faqList.size(); i++) {
            if (faqList.get(i).getQuestion().toLowerCase().contains(message)) {
                filteredFaqs.add(faqList.get(i));
            }
        }
        adapter.setFaqs(filteredFaqs);
    }

    /**
     * Restores the title hidden on focus and drops the search background. Returning false lets
     * SearchView do its default clearing and collapsing.
     */
    private boolean onSearchClosed() {
        titleView.setVisibility(View.VISIBLE);
        searchView.setBackground(null);
        return false;
    }

    /**
     * Only gaining focus changes the UI. The look is restored in onSearchClosed.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            searchView.setBackground(ContextCompat.getDrawable(this, R.drawable.noround));
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (searchView == null || searchView.isIconified()) {
            onBackPressed();
        } else {
            searchView.setIconified(true);
        }
        return true;
    }

    /**
     * Merges the received FAQs into the cached list, stores it and shows it.
     */
    private void handleFaqResponse(JSONObject jsonObject) {
        try {
            JSONArray array;
            // A missing key or wrong type throws JSONException, which is caught below and skips
            // the remaining steps.
            if (jsonObject.getBoolean("Status")) {
                RecyclerView recyclerView = findViewById(R.id.faqs);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));

                JSONArray newData = jsonObject.getJSONArray("Infos");
                String faqs = TorleviaApp.getPref("faqs", this);

                // A stored value of "#" means there is no cache yet, so the server list is stored
                // as it is.
                // the first load merges into an empty list, so inactive questions are left out then too
                {
                    array = new JSONArray(faqs.equals("#") ? "[]" : faqs);

                    // Merge rules by ID: an active entry is appended only if its ID is not cached
                    // yet, so a cached copy stays as it is, and an inactive entry removes the
                    // cached one with that ID. Example: cache holds IDs [1, 2] and the server
                    // sends 1 active, 2 inactive and 3 active, giving [1, 3].
                    for (int i = 0; i < newData.length(); i++) {
                        JSONObject faq = newData.getJSONObject(i);
                        Log.e("json", faq.toString());
                        if (faq.getBoolean("IsActive")) {
                            boolean found = false;

                            for (int r = 0; r < array.length(); r++) {
                                if (array.getJSONObject(r).getInt("ID") == faq.getInt("ID")) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                array.put(faq);
                            }
                        } else {
                            for (int r = 0; r < array.length(); r++) {
                                if (array.getJSONObject(r).getInt("ID") == faq.getInt("ID")) {
                                    // Breaking right after the removal stops the loop from reading
                                    // past the shifted elements, so one entry is removed per
                                    // inactive ID.
                                    array.remove(r);

                                    break;
                                }
                            }
                        }
                    }

                    // The merged list is written back so the next load starts from it.
                    TorleviaApp.savePreference("faqs", array.toString(), this);
                }

                // Items are built from the merged cache rather than only the server reply, so
                // cached entries missing from the response still appear.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    faqList.add(new FaqItem(item.getString("Question")
                            , item.getString("Answer")
                            , item.getInt("Sequance")
                            , item.getInt("ID")));
                }
                // The order comes from FaqItem's own comparison.
                Collections.sort(faqList);

                // The adapter starts over faqList itself. Later filters hand it new lists.
                adapter = new FaqAdapter(faqList, this);

                recyclerView.setAdapter(adapter);
                // Records the date of this refresh as month-day-year. Locale.ENGLISH keeps the
                // digits ASCII whatever the device locale.
                TorleviaApp.savePreference("FAQLastUpdate",
                        new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH)
                                .format(System.currentTimeMillis()), this);
            } else {
                // A false Status shows an error toast and leaves any list already shown untouched.
                ToastHelper.makeToast(FAQActivity.this, getString(R.string.error_get_data),
                        Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fetchFaqs() {
        try {
            // The user cannot cancel the dialog, so both callbacks dismiss it.
            final ProgressDialog progressDialog = new ProgressDialog(this
                    , ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            JSONObject param = new JSONObject();
            TorleviaApp.getPref("FAQLastUpdate", this);
            param.put("Lang", LanguageHelper.getLanguage());
            // The request carries the current app language and a fixed LastUpdate date string.
            param.put("LastUpdate", "01-01-1900");

            ApiClient.request(true, "Disputes/do/GetFAQ", param, this, new ApiClient.ApiCallback2() {

                @Override
                public void onError(VolleyError error) {
                    progressDialog.dismiss();
                    try {
                        // networkResponse is null when no HTTP response arrived, such as on a
                        // timeout. The resulting exception is caught below, so the generic toast
                        // still shows.
                        if (error.networkResponse.statusCode == 401) {
                            ToastHelper.makeToast(FAQActivity.this, FAQActivity.this
                                    .getString(R.string.session_expired), Toast.LENGTH_LONG)
                                    .show();
                            // A 401 clears the task stack, opens the sign-in screen and ends this
                            // activity.
                            Intent intent = new Intent(FAQActivity.this.getApplicationContext(),
                                    SigningActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            FAQActivity.this.startActivity(intent);
                            FAQActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Shown after every error, the 401 case included.
                    ToastHelper.makeToast(FAQActivity.this, FAQActivity.this.getString(R.string
                            .err_connect), Toast.LENGTH_LONG).show();

                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    progressDialog.dismiss();
                    FAQActivity.this.handleFaqResponse(jsonObject);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Arabic gets a right-pointing chevron as the up icon, matching a right-to-left layout.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Fails fast if the toolbar was not installed as the action bar.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        // This custom bar view carries the title that the search hides and shows again.
        View v = inflater.inflate(R.layout.action_bar, null);

        titleView = v.findViewById(R.id.actiontitle);
        titleView.setText(getString(R.string.faq));
        getSupportActionBar().setCustomView(v);
        // Loading starts on every creation, so a recreated activity requests and merges again.
        fetchFaqs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options_menu, menu);
        // Assigned here rather than in onCreate, because the search item exists only once the menu
        // is inflated.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // The query field and the two icons inside SearchView are restyled with white text, a
        // custom hint color and tinted icons.
        EditText editText = searchView.findViewById(R.id.search_src_text);
        editText.setHint(getResources().getString(R.string.search_hint));
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.hint_color));
        editText.setTextColor(Color.WHITE);

        ImageView v = searchView.findViewById(R.id.search_button);
        v.setColorFilter(getResources().getColor(R.color.icon_color)
                , PorterDuff.Mode.SRC_IN);
        v = searchView.findViewById(R.id.search_close_btn);
        v.setColorFilter(getResources().getColor(R.color.icon_color)
                , PorterDuff.Mode.SRC_IN);

        searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
        searchView.setOnCloseListener(this::onSearchClosed);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Lowercasing here is half of the case-insensitive match in filterFaqs.
                FAQActivity.this.filterFaqs(newText.toLowerCase());
                return false;
            }
        });

        // Returning true makes the menu appear.
        return true;
    }
}
