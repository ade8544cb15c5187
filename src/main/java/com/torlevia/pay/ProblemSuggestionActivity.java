/*
 * Shows a tabbed screen and, from its send button, a dialog form that files a new problem report
 * or suggestion. A tab listener and a page callback keep the tab strip and the ViewPager2 in step,
 * one for each direction. In the dialog, the type spinner decides which fields are visible. The
 * "other app" box decides whether the device fields are filled in for the user or left for the
 * user to type. validateAndSubmit checks the fields for the chosen type, closes the dialog and
 * calls finishSubmission, which reads the values back through the form field. A successful request
 * replaces the pager's adapter so its pages are built again.
 */
package com.torlevia.pay;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.TabPagerAdapter;

import utils.AppUtils;

import com.torlevia.pay.views.AppHeadTextView;
import com.google.android.material.tabs.TabLayout;

import utils.LanguageHelper;
import helpers.ApiClient;
import toast.ToastHelper;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.Objects;

public class ProblemSuggestionActivity extends AppCompatActivity {
    // the form of the dialog being sent
    private View form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_suggestion);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // When the language is "ar" the up icon becomes a right-pointing chevron, matching a
        // right-to-left layout.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        AppUtils.init(this);
        setSupportActionBar(toolbar);
        // requireNonNull throws if there is no action bar; setSupportActionBar just above installs
        // one, so the later calls reuse it without a check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The screen title lives in this inflated custom view because the action bar's own title
        // is switched off on the next line.
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView title = view.findViewById(R.id.actiontitle);
        title.setText(getString(R.string.problem_or_suggestion));
        getSupportActionBar().setCustomView(view);

        Button send = findViewById(R.id.send);


        // The button only opens the dialog; nothing is sent until the dialog's own send button
        // passes validation.
        send.setOnClickListener(v -> onSendClicked(v));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        final ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter(this));
        // Tab to page: selecting a tab moves the pager to the page with the same index.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Page to tab: getTabAt returns null for a position with no tab, and requireNonNull turns
        // that into an exception. The tab strip must therefore have a tab for every page of the
        // adapter. Selecting the tab then runs onTabSelected, which asks for the page that is
        // already current.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                Objects.requireNonNull(tab).select();
            }
        });

    }


    private void onSendClicked(View view) {
        showProblemDialog();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Each call inflates a new form and stores it in form, so finishSubmission always reads from
     * the most recently opened dialog.
     */
    public void showProblemDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.probleam_suggestion_form, null);
        // finishSubmission runs after the dialog is dismissed and reads every value through this
        // reference, not through the local views below.
        form = v;
        final CheckBox forOtherApp = v.findViewById(R.id.for_other_app);
        final TextView screenProblem = v.findViewById(R.id.screen_problem);
        final TextView screen = v.findViewById(R.id.screen);
        final LinearLayout problemLayout = v.findViewById(R.id.problem);
        final Spinner spinner = v.findViewById(R.id.type);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 is the problem type. Only it shows the screen fields and the
                // other-app box; positions 0 and 1 hide them.
                if (position == 2) {
                    screen.setVisibility(View.VISIBLE);
                    screenProblem.setVisibility(View.VISIBLE);
                    forOtherApp.setVisibility(View.VISIBLE);

                } else {
                    forOtherApp.setVisibility(View.GONE);
                    screen.setVisibility(View.GONE);
                    screenProblem.setVisibility(View.GONE);
                }
                // Every type change clears the box and hides the other-app block.
                // setChecked(false) fires the checked listener only when the box was checked, and
                // that refills this device's details.
                forOtherApp.setChecked(false);
                problemLayout.setVisibility(View.GONE);
                // Child 0 is the view of the selected item and is cast to TextView. Position 0 is
                // the prompt that validateAndSubmit rejects, so it is drawn dark; real choices are
                // drawn white.
                TextView selectedTextView = (TextView) parent.getChildAt(0);
                if (position == 0) {
                    selectedTextView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    selectedTextView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final TextView description = v.findViewById(R.id.description);
        final TextView appVersion = v.findViewById(R.id.app_version);
        final Spinner osType = v.findViewById(R.id.os_type);
        // Same colouring as the type spinner. Here position 0 is also the prompt, and
        // validateAndSubmit rejects it when the device fields are checked.
        osType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedTextView = (TextView) parent.getChildAt(0);
                if (position == 0) {
                    selectedTextView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    selectedTextView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final TextView osVer = v.findViewById(R.id.os_ver);
        final TextView deviceType = v.findViewById(R.id.device_type);
        forOtherApp.setOnCheckedChangeListener((buttonView, isChecked) -> updateOtherAppFields(problemLayout, appVersion, osType, osVer, deviceType, buttonView, isChecked));
        // a problem with this app is about this device until the box says otherwise
        updateOtherAppFields(problemLayout, appVersion, osType, osVer, deviceType, forOtherApp, false);


        Button cancel = v.findViewById(R.id.cancel);

        alertDialog.setView(v);
        // The cancel and send listeners need the created dialog, so they are attached only after
        // create().
        final AlertDialog alert = alertDialog.create();

        cancel.setOnClickListener(v1 -> dismissDialog(alert, v1));

        Button sendReport = v.findViewById(R.id.send_report);
        // For "ar" the rounded backgrounds swap sides: cancel takes the left-rounded drawable and
        // send the right-rounded one.
        if (LanguageHelper.getLanguage().equalsIgnoreCase("ar")) {
            cancel.setBackground(ContextCompat.getDrawable(this, R.drawable.leftround));
            sendReport.setBackground(ContextCompat.getDrawable(this, R.drawable.rightround));
        }
        sendReport.setOnClickListener(v1 -> validateAndSubmit(spinner, description, alert, forOtherApp, appVersion, osType, osVer, deviceType, screenProblem, v1));
        alert.show();
    }

    private static void dismissDialog(AlertDialog alert, View view) {
        alert.dismiss();
    }

    // Sends the form: a suggestion (type 1) or a problem with the device it happened on (type 2); the tabs then list it
    private void finishSubmission() {
        try {
            // Position 2 means a problem report. Any other position is sent as a suggestion; in
            // practice only 1 reaches here, because validateAndSubmit stops 0.
            boolean problem = ((Spinner) form.findViewById(R.id.type)).getSelectedItemPosition() == 2;
            JSONObject sent = new JSONObject().put("Lang", LanguageHelper.getLanguage());
            String description = ((TextView) form.findViewById(R.id.description)).getText().toString();
            // A problem report sends the description together with the screen text, the box state,
            // app version, OS name, OS version and device type.
            if (problem) {
                sent.put("Description", description)
                        .put("Screen", ((TextView) form.findViewById(R.id.screen_problem)).getText().toString())
                        .put("ForOtherApp", ((CheckBox) form.findViewById(R.id.for_other_app)).isChecked())
                        .put("AppVersion", ((TextView) form.findViewById(R.id.app_version)).getText().toString())
                        .put("OsType", String.valueOf(((Spinner) form.findViewById(R.id.os_type)).getSelectedItem()))
                        .put("OsVersion", ((TextView) form.findViewById(R.id.os_ver)).getText().toString())
                        .put("DeviceType", ((TextView) form.findViewById(R.id.device_type)).getText().toString());
            } else {
                // A suggestion sends only the description, under the "Suggestion" key.
                sent.put("Suggestion", description);
            }
            ApiClient.request(true, problem ? "Disputes/do/NewProblem" : "Disputes/do/NewSuggestion", sent, this, new ApiClient.ApiCallback2() {
                @Override
                public void onSuccess(JSONObject response) {
                    // optString yields an empty string when the reply has no "Message". Setting a
                    // fresh adapter on the pager afterwards rebuilds its pages.
                    ToastHelper.makeSuccessToast(ProblemSuggestionActivity.this, response.optString("Message"), Toast.LENGTH_LONG).show();
                    ((ViewPager2) findViewById(R.id.view_pager)).setAdapter(new TabPagerAdapter(ProblemSuggestionActivity.this));
                }

                @Override
                public void onError(VolleyError error) {
                    // Every Volley error gives the same connection message. The dialog has already
                    // been closed by then.
                    ToastHelper.makeToast(ProblemSuggestionActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // A JSONException from put, or a failed cast, lands here. The request is then never
            // sent and the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Checked means the problem is in another app: the block is shown, the version fields are
     * emptied and the OS spinner returns to prompt 0, so the user must fill them in. Unchecked
     * means this app on this device: the fields are filled with the app's version name, OS spinner
     * position 1, Build.VERSION.RELEASE (for example "14") and the device name.
     */
    private void updateOtherAppFields(LinearLayout problemLayout, TextView appVersion,
                                      Spinner osType, TextView osVer, TextView deviceType,
                                      CompoundButton forOtherApp, boolean checked) {
        // The device type stays empty in the checked case, so an earlier device name is wiped.
        String deviceInfo = "";
        if (checked) {
            problemLayout.setVisibility(View.VISIBLE);
            appVersion.setText("");
            // Passing true for animate makes the spinner report the change, so the OS spinner's
            // listener recolours its text.
            osType.setSelection(0, true);
            osVer.setText("");
        } else {
            problemLayout.setVisibility(View.GONE);
            appVersion.setText(TorleviaApp.getAppVersionName(this));
            osType.setSelection(1, true);
            osVer.setText(Build.VERSION.RELEASE);
            deviceInfo = AppUtils.getDeviceName();
        }
        deviceType.setText(deviceInfo);
    }

    private void validateAndSubmit(Spinner spinner, TextView description, AlertDialog alert,
                                   CheckBox forOtherApp, TextView appVersion, Spinner osType, TextView osVer,
                                   TextView deviceType, TextView screenProblem, View view) {
        int id;
        // Dispatches on the type position; a position above 2 matches no case and does nothing.
        switch (spinner.getSelectedItemPosition()) {
            case 0:
                id = R.string.select_type;
                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                return;
            case 1:
                // A suggestion needs only a non-empty description.
                if (description.getText().toString().isEmpty()) {
                    id = R.string.write_description;
                    Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    alert.dismiss();
                    finishSubmission();
                    return;
                }
            // Example trace: with the box unchecked and the screen field empty, the first test
            // fails. The prefilled version, OS and OS version pass, and the user is asked for the
            // screen position; the device type passes only if getDeviceName gave text. The
            // description is never checked for problem reports.
            case 2:
                // This device's details are filled in for the user; another app's are checked below.
                if (!forOtherApp.isChecked() && !screenProblem.getText().toString().isEmpty()) {
                    alert.dismiss();
                    finishSubmission();
                    return;
                } else if (appVersion.getText().toString().isEmpty()) {
                    id = R.string.write_app_version;
                } else if (osType.getSelectedItemPosition() == 0) {
                    id = R.string.select_os_type;
                } else if (osVer.getText().toString().isEmpty()) {
                    id = R.string.write_os_version;
                } else if (deviceType.getText().toString().isEmpty()) {
                    id = R.string.write_device_type;
                } else if (screenProblem.getText().toString().isEmpty()) {
                    id = R.string.write_error_screen_position;
                } else {
                    alert.dismiss();
                    finishSubmission();
                    return;
                }
                // Only the first missing field, in the order above, is reported; after each
                // correction the user presses send again.
                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
