/*
 * Shows the user's stored cards in a list and runs a two-step server flow that adds a virtual
 * card. onCreate wires the views, and loadCards builds the shared cards list and its adapter from
 * the saved card map; onResume repeats that load on every return. Step one (requestVirtualCard)
 * sends the phone number and keeps a fresh transaction ID in tid. When the server answers code
 * 683, the phone section is swapped for OTP and PIN fields. Step two (submitVirtualCard) sends the
 * OTP and processed PIN tagged with that tid, then merges the returned card into the list and
 * saves it, while chained tooltips guide the user field by field.
 */
package com.torlevia.pay;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import toast.ToastHelper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppButton;
import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import helpers.ApiClient;
import utils.LanguageHelper;
import cards.CardAdapter;
import cards.CardData;
import security.crypto.HashUtil;
import security.crypto.RsaEncryptor;
import tooltip.Tooltip;
import tooltipconfig.TooltipAnchorMode;
import tooltipconfig.TooltipGravity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class CardsActivity extends AppCompatActivity {
    /**
     * Raw list of CardData shared with the adapter and indexed by onCardSelected; loadCards
     * replaces it wholesale, so any in-place change must be followed by notifying the current
     * adapter.
     */
    ArrayList cards;
    ListView cardsList;
    CardAdapter adapter;
    Tooltip tooltip;
    private AppEditText phoneInput;
    private AppEditText otpInput;
    private AppEditText pinInput;
    private AppEditText pinConfInput;
    private CountryCodePicker ccp;
    private TextInputLayout input_layout_phone;
    private TextInputLayout otpInputLayout;
    private TextInputLayout pinInputLayout;
    private TextInputLayout pinConfInputLayout;
    private FloatingActionButton addcard;
    /**
     * Set by requestVirtualCard and sent as OriginalTransID in step two, so step two always refers
     * to the most recent step-one request; it stays null until step one has run.
     */
    private String tid;
    private AppButton vcardStepOne;
    private AppButton vcardStepTwo;
    private LinearLayout phoneLinear;
    private LinearLayout otpLinear;
    private LinearLayout pinsLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Arabic layouts read right to left, so the up arrow uses the right-pointing chevron
        // instead of the default icon.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The title is shown through this inflated view because the default title display was
        // switched off just above.
        @SuppressLint("InflateParams") View v = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView title = v.findViewById(R.id.actiontitle);
        title.setText(getString(R.string.Cards));
        getSupportActionBar().setCustomView(v);


        cardsList = findViewById(R.id.cards);
        ImageView help = findViewById(R.id.help);
        help.setOnClickListener(this::onHelpClick);

        addcard = findViewById(R.id.addcard);
        addcard.setOnClickListener(this::showAddCardChoice);

        otpInputLayout = findViewById(R.id.otpInputLayout);
        otpInput = findViewById(R.id.cardotp);
        phoneLinear = findViewById(R.id.phoneLinear);
        pinsLinear = findViewById(R.id.pins);
        otpLinear = findViewById(R.id.otp);
        vcardStepOne = findViewById(R.id.vcardStepOne);
        vcardStepTwo = findViewById(R.id.vcardStepTwo);

        vcardStepOne.setOnClickListener(this::onStepOneClick);
        vcardStepTwo.setOnClickListener(this::onStepTwoClick);

        pinInputLayout = findViewById(R.id.pinInputLayout);
        pinConfInputLayout = findViewById(R.id.pincInputLayout);

        pinInput = findViewById(R.id.cardpin);
        pinConfInput = findViewById(R.id.cardpinc);

        input_layout_phone = findViewById(R.id.input_layout_phone);
        phoneInput = findViewById(R.id.phone);
        ccp = findViewById(R.id.ccp);
        // Binding the phone field lets the picker validate and assemble the full number that
        // validatePhone and requestVirtualCard later read; the default region is the SD code.
        ccp.registerCarrierNumberEditText(phoneInput);
        ccp.setCountryForNameCode("SD");
        // Font and picker language follow the app language: Arabic gets the Cairo font and Arabic
        // country names, and any other language gets Roboto and English names.
        if (LanguageHelper.getLanguage().equals("ar")) {
            Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Cairo-Regular.ttf");
            ccp.setTypeFace(type);
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
        } else {
            Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
            ccp.setTypeFace(type);
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }

        loadCards();

        JSONObject cardsObj = TorleviaApp.loadCard(TorleviaApp.getPref("ID", this), this);
        // With no saved cards at all, the tooltip tour starts at the phone field and moves on to
        // the add-card button when that tip is tapped.
        if (cardsObj.length()==0) {
            showPhoneTip();
        }
    }

    /**
     * Each tip's click listener opens the next tip, giving two chains: phone then add-card button,
     * and OTP then PIN then PIN confirmation.
     */
    private void showPhoneTip() {
        showTooltip(phoneInput, getString(R.string.phone), getString(R.string.digital_wallet_phone_hint), this::showAddCardTip);
    }

    private void showOtpTip() {
        showTooltip(otpLinear, getString(R.string.hint_otp), getString(R.string.ebsotpentry),this::showPinTip);
    }

    /**
     * The step-one button's visibility tells which stage is on screen: visible means the phone
     * stage, and hidden means the OTP and PIN stage reached after code 683.
     */
    private void onHelpClick(View view) {
        if (vcardStepOne.getVisibility()==View.VISIBLE) {
            showPhoneTip();
        } else {
            showOtpTip();
        }
    }

    /**
     * Copies the tapped card's fields into fixed extra keys for the details screen; i indexes
     * cards directly, which works because the adapter was built on this same list.
     */
    private void onCardSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(CardsActivity.this, CardDetailsActivity.class);
        intent.putExtra("name", ((CardData) cards.get(i)).name);
        intent.putExtra("pan", ((CardData) cards.get(i)).pan);
        intent.putExtra("ex", ((CardData) cards.get(i)).expiry);
        intent.putExtra("type", ((CardData) cards.get(i)).type);
        intent.putExtra("QRID", ((CardData) cards.get(i)).qrId);
        intent.putExtra("last_balance",((CardData)cards.get(i)).lastBalance);
        intent.putExtra("BUNDLE_IMAGE_ID", ((CardData) cards.get(i)).imageId);
        // Scene transitions need Lollipop, so older devices open the details screen without the
        // shared-element animation.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP){
            startActivity(intent);
        }else{
            // the last child of the clicked row is the shared transition element
            RelativeLayout right = (RelativeLayout) view;
            // The row view must be a RelativeLayout for this cast to hold; the transition name
            // shared links the chosen child to the matching view on the next screen.
            View pnl = right.getChildAt(right.getChildCount()-1);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(CardsActivity.this, pnl, "shared");
            startActivity(intent, options.toBundle());
        }
    }

    /**
     * No-op listener that ends a tooltip chain, so tapping the last tip opens nothing further.
     */
    private static void ignoreClick(View v){
    }

    private void showAddCardTip(View view) {
        // Last tip of the phone chain, so its click does nothing.
        showTooltip(addcard, getString(R.string.addnormalcard), getString(R.string.hint_add_bank_card_info), view1 ->  ignoreClick(view1));
    }

    private static void ignoreTipClick(View v){
    }

    private void showConfirmPinTip(View view) {
        // Last tip of the OTP and PIN chain, so its click does nothing.
        showTooltip(pinConfInput, getString(R.string.ipinc2), getString(R.string.hint_card_ipinc), v -> ignoreTipClick(v));
    }

    private void showPinTip(View view) {
        showTooltip(pinInput, getString(R.string.ipin), getString(R.string.hint_card_ipin), this::showConfirmPinTip);
    }

    private void onStepTwoClick(View view) {
        submitVirtualCard();
    }

    /**
     * Choosing the virtual card in the dialog sends the phone number at once, after the same
     * validation the step-one button uses.
     */
    private void onVirtualCardConfirm(DialogInterface dialogInterface, int i) {
        if (validatePhone()) {
            requestVirtualCard();
        }
    }

    /**
     * Opens the details screen with placeholder extras (name New, the add label as pan, P as type,
     * an empty QRID, and the plus icon) instead of a stored card, and passes no last_balance; the
     * PIN errors on this screen are cleared first.
     */
    private void onNormalCardConfirm(DialogInterface dialogInterface, int i) {
        pinInputLayout.setErrorEnabled(false);
        pinConfInputLayout.setErrorEnabled(false);
        Intent intent = new Intent(CardsActivity.this, CardDetailsActivity.class);
        intent.putExtra("name", "New");
        intent.putExtra("pan", getString(R.string.add));
        intent.putExtra("ex", "Card");
        intent.putExtra("type", "P");
        intent.putExtra("QRID", "");
        intent.putExtra("BUNDLE_IMAGE_ID", R.drawable.plus);
        startActivity(intent);
    }

    private void showAddCardChoice(View view) {
        // Dark dialog whose positive button starts the virtual-card request and whose negative
        // button opens the normal-card form.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setIcon(R.drawable.ic_info_black_24dp).setTitle(getString(R.string.choice)).setMessage(getString(R.string.whatyouwant)).setPositiveButton(getString(R.string.addvcard), this::onVirtualCardConfirm).setNegativeButton(getString(R.string.addnormalcard), this::onNormalCardConfirm).show();
    }

    private void onStepOneClick(View view) {
        if (validatePhone()) {
            requestVirtualCard();
        }
    }

    /**
     * The keyboard is forced visible only when the view actually accepted focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Each call replaces the tooltip field with a new tooltip anchored outside the given view; the
     * listener runs when the tooltip is tapped, which is how the tips are chained.
     */
    private void showTooltip(View view, String title, String description, View.OnClickListener listener) {
        tooltip = new Tooltip.Builder(this)
                .setTitle(title)
                .setMessage(description)
                .setGravity(TooltipGravity.center)
                .setAnchorView(view)
                .setAnchorMode(TooltipAnchorMode.outside)
                .setOnClickListener(listener)
                .build();
        tooltip.show();
    }

    private boolean validateOtp() {
        // Digit conversion is written back to the field only, and emptiness is tested on the text
        // as first read, so any non-empty OTP passes.
        String otp = otpInput.getText() + "";
        otpInput.setText(TorleviaApp.arabicToWesternDigits(otp));
        if (otp.isEmpty()) {
            otpInputLayout.setError(getString(R.string.ebsotpentry));
            focusView(otpInput);
            return false;
        }
        otpInputLayout.setErrorEnabled(false);
        return true;
    }


    private boolean validatePhone() {
        // The picker decides validity from the bound phone field and the selected country; on
        // failure the error is shown and the phone field takes focus.
        if (!ccp.isValidFullNumber()) {
            input_layout_phone.setError(getString(R.string.err_msg_phone));
            focusView(phoneInput);
            return false;
        }
        input_layout_phone.setErrorEnabled(false);
        return true;
    }

    private boolean validatePin() {
        String pin = pinInput.getText() + "";
        pinInput.setText(TorleviaApp.arabicToWesternDigits(pin));
        // The length must be exactly 4 characters: 123 or 12345 fails and focuses the PIN field.
        // The check uses the text as read before digit conversion.
        if (pin.length() != 4) {
            pinInputLayout.setError(getString(R.string.dig4));
            focusView(pinInput);
            return false;
        }
        pinInputLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validatePinConfirm() {
        String pinc = TorleviaApp.arabicToWesternDigits(pinConfInput.getText() + "");
        pinConfInput.setText(pinc);
        // The confirmation, normalized like the PIN, must be 4 characters and equal the PIN
        // field's current text, which validatePin has already normalized.
        if (pinc.length() != 4 || !pinc.equals(pinInput.getText() + "")) {
            pinConfInputLayout.setError(getString(R.string.dig4));
            focusView(pinConfInput);
            return false;
        }
        pinConfInputLayout.setErrorEnabled(false);
        return true;
    }

    private void requestVirtualCard() {
        try {
            // Clearing the step-two fields first means each new step-one request starts with an
            // empty OTP and empty PINs.
            otpInput.setText("");
            pinInput.setText("");
            pinConfInput.setText("");

            final JSONObject o = new JSONObject();
            // A new lowercase UUID per request serves both as this request's ID and, through tid,
            // as the link that step two sends back.
            tid = UUID.randomUUID().toString().toLowerCase();
            o.put("ID", tid);
            o.put("Phone", ccp.getFullNumberWithPlus());
            // Token is the HashUtil.sha1 value of the same with-plus number sent as Phone.
            o.put("Token", HashUtil.sha1(ccp.getFullNumberWithPlus()));
            o.put("Lang", LanguageHelper.getLanguage());

            // Any exception while building the JSON is caught by the outer catch, and in that case
            // no request is made.
            ApiClient.request(true,"VirtualCardStepOne", o, this, new ApiClient.ApiCallback2() {
                @Override
                public void onError(VolleyError error) {
                    try {
                        // Volley leaves networkResponse null when no response arrived, as on a
                        // timeout; that throws here, is caught, and falls through to the generic
                        // connection toast.
                        if (error.networkResponse.statusCode == 401) {
                            ToastHelper.makeToast(CardsActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(CardsActivity.this, SigningActivity.class);
                            // A 401 sends the user to sign-in with a cleared task, so back cannot
                            // return here, and returns before the connection toast.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        } else {
                            TorleviaApp.hideKeyboard(CardsActivity.this);
                        }
                    } catch (Exception e){e.printStackTrace();}
                    ToastHelper.makeToast(CardsActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {

                        // Code is compared as text, so a numeric or string 683 both match; a
                        // missing Code throws, is caught, and leaves the screen unchanged.
                        String code = result.get("Code")+"";
                        // Code 683 moves the screen to step two: the phone input and add button
                        // are hidden, the OTP and PIN fields are shown, and the OTP tooltip chain
                        // starts.
                        if (code.equals("683")) {
                            phoneLinear.setVisibility(View.GONE);
                            vcardStepOne.setVisibility(View.GONE);
                            addcard.hide();
                            otpLinear.setVisibility(View.VISIBLE);
                            pinsLinear.setVisibility(View.VISIBLE);
                            vcardStepTwo.setVisibility(View.VISIBLE);
                            showOtpTip();
                        } else {
                            String sms = result.getString("Message");
                            Log.e("message", sms);

                            // Two server messages are matched by exact text and shown as localized
                            // dialogs; any other message appears as-is in a toast.
                            if (sms.equals("Unknown Result")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(CardsActivity.this, AlertDialog.THEME_HOLO_DARK);
                                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.create_card)
                                        .setPositiveButton(getString(R.string.okay),
                                                (dialogInterface1, i2) -> dialogInterface1.dismiss());
                                builder.setMessage(R.string.can_not_create_card);
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();

                            } else {
                                if (sms.equals("No available card for this application")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CardsActivity.this, AlertDialog.THEME_HOLO_DARK);
                                    builder.setIconAttribute(android.R.attr.alertDialogIcon)
                                            .setTitle(R.string.no_card)
                                            .setPositiveButton(getString(R.string.okay),
                                                    (dialogInterface2, i2) -> dialogInterface2.dismiss());
                                    builder.setMessage(R.string.no_available_card);
                                    AlertDialog alert = builder.create();
                                    alert.setCanceledOnTouchOutside(true);
                                    alert.show();

                                } else {
                                    ToastHelper.makeToast(CardsActivity.this, result.getString("Message"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        TorleviaApp.hideKeyboard(CardsActivity.this);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } catch (Exception e){e.printStackTrace();}
    }

    private void submitVirtualCard() {
        // Single & runs all three checks even after one fails, so every invalid field shows its
        // error together, and focus ends on the last failing field.
        if (validateOtp() & validatePin() & validatePinConfirm()) {

            try {

                // Step two gets its own UUID, used as the request ID and also passed to the PIN
                // encryption along with the EBKey preference.
                String sysIpinID = UUID.randomUUID().toString().toLowerCase();
                String EBKey = TorleviaApp.getPref("EBKey",this);
                String pin = pinInput.getText()+"";

                // Only the RsaEncryptor.encrypt result goes into the request as IPin, and the PIN
                // text itself is not added; the OTP is sent as entered, with its HashUtil.sha1
                // value as Token.
                String newpin = RsaEncryptor.encrypt(pin,EBKey,sysIpinID);


                final JSONObject o = new JSONObject();
                String otp = otpInput.getText() + "";
                o.put("ID", sysIpinID);
                o.put("OriginalTransID", tid);
                o.put("IPin", newpin);
                o.put("OTP", otp);
                o.put("Token", HashUtil.sha1(otp));
                o.put("Lang", LanguageHelper.getLanguage());

                ApiClient.request(true, "VirtualCardStepTwo", o, this, new ApiClient.ApiCallback2() {
                    @Override
                    public void onError(VolleyError error) {
                        try {
                            if (error.networkResponse.statusCode == 401) {
                                ToastHelper.makeToast(CardsActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), SigningActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                return;
                            }
                            TorleviaApp.hideKeyboard(CardsActivity.this);
                        }catch (Exception e){e.printStackTrace();}

                        ToastHelper.makeToast(CardsActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(JSONObject result) {

                        try {

                            // Success requires Code 0 as text and an Infos object; in any other
                            // case the server's Message is toasted and the screen stays on step
                            // two.
                            if (result.get("Code").toString().equals("0") && result.has("Infos")){

                                JSONObject info = result.getJSONObject("Infos");

                                boolean found = false;
                                // Cards are matched by PAN. Each matching entry is updated in
                                // place, since the loop does not stop at the first match; with no
                                // match, a new entry with the default image is appended.
                                for (Object aCard : cards) {
                                    CardData crd = (CardData) aCard;
                                    if (crd.pan.equals(info.getString("Pan"))) {
                                        crd.pan = info.getString("Pan");
                                        crd.name = info.getString("Name");
                                        crd.expiry = info.getString("Expiry");
                                        crd.type = info.getString("Type");
                                        crd.qrId = info.getString("QRID");
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    CardData crd = new CardData();
                                    crd.imageId = R.drawable.kh;
                                    crd.pan = info.getString("Pan");
                                    crd.name = info.getString("Name");
                                    crd.expiry = info.getString("Expiry");
                                    crd.type = info.getString("Type");
                                    crd.qrId = info.getString("QRID");
                                    cards.add(crd);
                                }
                                adapter.notifyDataSetChanged();
                                // The card is saved under the keys loadCards reads (name, pan, ex,
                                // type, QRID), so it survives the reload in onResume; last_balance
                                // is not written here.
                                JSONObject o = new JSONObject();
                                o.put("name", info.getString("Name"));
                                o.put("pan", info.getString("Pan"));
                                o.put("ex", info.getString("Expiry"));
                                o.put("type", info.getString("Type"));
                                o.put("QRID", info.getString("QRID"));
                                TorleviaApp.saveCard(o, CardsActivity.this);

                                ToastHelper.makeSuccessToast(CardsActivity.this, getString(R.string.vcsaved) + " " + info.getString("Pan"), Toast.LENGTH_LONG).show();
                                // Resets the screen to step one so another virtual card can be
                                // requested.
                                phoneInput.setText("");
                                otpInput.setText("");
                                pinInput.setText("");
                                pinConfInput.setText("");
                                phoneLinear.setVisibility(View.VISIBLE);
                                vcardStepOne.setVisibility(View.VISIBLE);
                                addcard.show();
                                otpLinear.setVisibility(View.GONE);
                                pinsLinear.setVisibility(View.GONE);
                                vcardStepTwo.setVisibility(View.GONE);
                            } else {
                                ToastHelper.makeToast(CardsActivity.this, result.getString("Message"), Toast.LENGTH_LONG).show();
                            }
                            TorleviaApp.hideKeyboard(CardsActivity.this);
                        }catch (Exception e){e.printStackTrace();}
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Replaces the override with the base context's configuration and restores only its uiMode, so
     * night-mode changes apply while the override's other fields are dropped.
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
     * The public signature taking a View lets a layout's onClick attribute call this method.
     */
    public void back (View view) {
        onBackPressed();
    }

    private void loadCards() {
        // Builds a fresh list on each call; the old list and adapter stop being shown once the new
        // adapter is set below.
        cards = new ArrayList<>();
        JSONObject obj = TorleviaApp.loadCard(TorleviaApp.getPref("ID",this), this);

        // Each key of the stored map is one card. Entries missing pan, name or ex throw and are
        // skipped, while type, QRID and last_balance default to P, an empty string and 0.
        Iterator iterator = obj.keys();
        while (iterator.hasNext()) {

            String key = (String)iterator.next();
            try {
                JSONObject savedCard = obj.getJSONObject(key);
                CardData card = new CardData();
                card.imageId = R.drawable.kh;
                card.pan = savedCard.getString("pan");
                card.name = savedCard.getString("name");
                card.expiry = savedCard.getString("ex");
                card.type = savedCard.has("type") ? savedCard.getString("type") : "P";
                card.qrId = savedCard.has("QRID") ? savedCard.getString("QRID") : "";
                card.lastBalance = savedCard.has("last_balance") ? savedCard.getString("last_balance") : "0";
                cards.add(card);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A new adapter and click listener on every load keep the row index in onCardSelected
        // aligned with the new list.
        adapter = new CardAdapter(this,cards);

        cardsList.setAdapter(adapter);

        cardsList.setOnItemClickListener(this::onCardSelected);
    }

    /**
     * Reloading on resume picks up any change to the stored cards made while this screen was
     * hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCards();
    }
}
