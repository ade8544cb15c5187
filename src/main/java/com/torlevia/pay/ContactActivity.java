package com.torlevia.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import utils.LanguageHelper;

import java.util.Calendar;

public class ContactActivity extends AppCompatActivity {


    /**
     * ACTION_DIAL only fills in the number, so the user still places the call. A missing dialer is
     * caught and logged.
     */
    private void callDialer(View view) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + "5555"));
            startActivity(callIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openWhatsApp(View view) {
        try {
            Intent sendIntent = new Intent("android.intent.action.VIEW");
            sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + "+15550100000"));
            // Restricts the intent to one installed package. If that package is absent,
            // startActivity throws and the exception is only logged, so the tap does nothing
            // visible.
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMessenger(View view) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.VIEW");
            // As in openWhatsApp, a missing package leads only to a logged exception.
            sendIntent.setPackage("com.facebook.orca");
            sendIntent.setData(Uri.parse("https://m.me/" + "paymentspage"));
            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }


    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Takes the base context's configuration but keeps the override's uiMode, so night mode
        // still applies.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    Element buildCopyrightItem() {
        final Element item = new Element();
        // The copy_right format string receives the current year from Calendar, so the text
        // follows the device clock.
        final String copyRights = String.format(getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR));
        item.setTitle(copyRights);
        item.setIconDrawable(R.drawable.bushraa);
        item.setIconTint(R.color.about_item_icon_color);
        item.setIconNightTint(android.R.color.white);
        item.setGravity(Gravity.CENTER);
        // Tapping the line repeats its text as a short toast.
        item.setOnClickListener(v -> showToast(copyRights, v));
        return item;
    }

    private void showToast(String message, View view) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps 0 to day, 1 to night and 3 to follow-system, and any other value returns without
     * change. For 0 and 1 nothing is applied when the configuration already has that mode; for
     * example, value 1 while uiMode is already night exits early.
     */
    void applyNightMode(int value) {
        int mode;
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (value == 0 && nightMode != Configuration.UI_MODE_NIGHT_NO) {
            mode = AppCompatDelegate
                    .MODE_NIGHT_NO;

        } else if (value == 1 && nightMode != Configuration.UI_MODE_NIGHT_YES) {
            mode = AppCompatDelegate
                    .MODE_NIGHT_YES;

        } else if (value == 3) {
            mode = AppCompatDelegate
                    .MODE_NIGHT_FOLLOW_SYSTEM;
        } else {
            return;
        }
        // setDefaultNightMode is app-wide and can recreate running activities.
        AppCompatDelegate
                .setDefaultNightMode(mode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any view is built, so the page is created under the night theme.
        applyNightMode(1);

        Element element1 = new Element();
        element1.setTitle(getString(R.string.smartave));
        element1.setGravity(Gravity.CENTER);


        Element element2 = new Element();
        element2.setTitle("5555");
        element2.setIconDrawable(R.drawable.ic_phone_black_24dp);
        element2.setIconTint(R.color.about_item_icon_color);
        element2.setIconNightTint(android.R.color.white);
        element2.setOnClickListener(v -> callDialer(v));

        Element element3 = new Element();
        element3.setTitle(getString(R.string.whatsapp));
        element3.setIconDrawable(R.drawable.whatsapp);
        element3.setOnClickListener(v -> openWhatsApp(v));

        Element element4 = new Element();
        element4.setTitle(getString(R.string.messenger));
        element4.setIconDrawable(R.drawable.massenger);
        element4.setOnClickListener(v -> openMessenger(v));

        // The font follows the app language, with a separate face for Arabic.
        String path = LanguageHelper.getLanguage().equals("ar") ? "fonts/Cairo-Regular.ttf" : "fonts/Roboto-BoldCondensed.ttf";

        // Items appear in the order they are added, and the page stays left-to-right because isRTL
        // is false.
        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setCustomFont(path)
                .setImage(R.drawable.bushraa)
                .setDescription(getString(R.string.description))
                .addItem(new Element().setTitle(getString(R.string.version) + "  " + TorleviaApp.getAppVersionName(this) + "  "))
                .addGroup(getString(R.string.connect))
                .addItem(element4)
                .addItem(element2)
                .addEmail("info@payments.example")
                .addWebsite("http://payments.example/")
                .addItem(new Element().setTitle(getString(R.string.privacy)).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://payments.example/privacypolicy.html"))))
                .addFacebook("paymentspage").addTwitter("PaymentsApp").addInstagram("paymentsapp").addItem(element3)
                .addPlayStore("com.torlevia.pay")
                .addItem(element1)
                .addItem(buildCopyrightItem())
                .create();
        setContentView(aboutPage);
    }
}
