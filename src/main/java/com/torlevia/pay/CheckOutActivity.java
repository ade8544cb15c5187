/*
 * Shows a checkout screen with a horizontal card slider, a trailing entry for adding a new card,
 * the service name and image, and a list of payment field values. The slider lists stored cards
 * whose type matches the requested payment method, and the rest comes from intent extras.
 * Scroll-idle events and taps feed showCard, which animates the holder-name labels and the expiry
 * switcher and records currentPosition. Tapping the centered card either opens card details for
 * the add entry or forwards the card and the incoming payment extras to IpinActivity. onCreate
 * must build the slider before the labels and switcher, because the switcher reads the first
 * loaded card.
 */
package com.torlevia.pay;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.torlevia.pay.views.AppTextView;
import com.ramotion.cardslider.CardSliderLayoutManager;

import utils.LanguageHelper;

import com.bumptech.glide.Glide;

import model.CardData;

import cards.CardSliderAdapter;

import fields.CheckOutFieldAdapter;

import com.ramotion.cardslider.CardSnapHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckOutActivity extends AppCompatActivity {


    /**
     * Raw list of CardData. loadCards replaces it with a new list object, so the adapter has to be
     * handed the new one each time.
     */
    ArrayList cards = new ArrayList();
    private RecyclerView recyclerView;
    private AppTextView labelOne, labelTwo;
    private TextSwitcher textSwitcher;
    private AppTextView serviceNameView;
    /**
     * Index of the card whose name and expiry are on screen. showCard compares against it to
     * choose the animation direction.
     */
    private int currentPosition;
    private int cardWidth;
    private int leftOffset;
    private long animationDuration;

    private CardSliderLayoutManager layoutManager;
    CardSliderAdapter adapter;
    private ListView listView;


    /**
     * Two labels take turns. labelOne starts visible at leftOffset, labelTwo waits at cardWidth
     * with alpha 0, and animateLabels tells them apart only by alpha.
     */
    private void initLabels() {
        animationDuration = getResources().getInteger(R.integer.labels_animation_duration);
        leftOffset = getResources().getDimensionPixelSize(R.dimen.left_offset);
        cardWidth = getResources().getDimensionPixelSize(R.dimen.card_width);

        labelOne = (AppTextView) findViewById(R.id.tv_country_1);
        labelTwo = (AppTextView) findViewById(R.id.tv_country_2);

        labelOne.setX(leftOffset);
        labelTwo.setX(cardWidth);

        labelOne.setText(getIntent().getStringExtra("service_id"));
        labelTwo.setAlpha(0f);
    }

    private void initTemperatureSwitcher() {
        textSwitcher = (TextSwitcher) findViewById(R.id.ts_temperature);
        textSwitcher.setFactory(new CheckOutActivity.TextViewFactory(R.style.TemperatureTextView, true));
        // Index 0 always exists because loadCards always appends the add entry, even when no
        // stored card matches.
        textSwitcher.setCurrentText(((CardData) cards.get(0)).expiry);
    }

    private void onCardCentered() {

        // The idle event is ignored when no card is centered or the centered card is already
        // shown, so settling on the same card does not replay the animation.
        int position = layoutManager.getActiveCardPosition();
        if (position != RecyclerView.NO_POSITION && position != currentPosition) {
            showCard(position);
        }
    }

    private void showCard(int position) {


        int[] anims = new int[]{R.anim.slide_in_right, R.anim.slide_out_left};
        int[] anims2 = new int[]{R.anim.slide_in_top, R.anim.slide_out_bottom};
        // Moving to a lower index counts as left-to-right. For example, going from 3 to 1 sets the
        // flag, the switcher uses slide_in_left/slide_out_right, and the new label enters from x
        // 0.
        boolean flag = position < currentPosition;
        if (flag) {
            anims[0] = R.anim.slide_in_left;
            anims[1] = R.anim.slide_out_right;

            anims2[0] = R.anim.slide_in_bottom;
            anims2[1] = R.anim.slide_out_top;
        }
        animateLabels(((CardData) cards.get(position)).holderName, flag);
        textSwitcher.setInAnimation(this, anims[0]);
        textSwitcher.setOutAnimation(this, anims[1]);
        textSwitcher.setText(((CardData) cards.get(position)).expiry);
        // Updated last so the next comparison uses the card now shown.
        currentPosition = position;

    }

    private void loadCards() {

        cards = new ArrayList();
        // Stored cards for the saved "ID" preference; only the values are read, the keys are just
        // iterated.
        JSONObject json = TorleviaApp.loadCard(TorleviaApp.getPref("ID", CheckOutActivity.this), CheckOutActivity.this);


        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                JSONObject card = json.getJSONObject(key);
                // A card is kept only when its type occurs as a substring of the PaymentMethod
                // extra, so an extra of "PC" keeps types "P" and "C". Any exception here,
                // including a missing extra or field, is caught below and skips only that card.
                if (getIntent().getStringExtra("PaymentMethod").contains(card.getString("type"))) {
                    CardData cardc = new CardData();
                    cardc.imageResId = R.drawable.kh;
                    cardc.pan = card.getString("pan");
                    // Keeps the first and last four characters, so "1234567812345678" becomes
                    // "1234 **** 5678". A pan shorter than four characters throws, and that card
                    // is skipped.
                    cardc.maskedPan = card.getString("pan").substring(0, 4) + " " + "****" + " " + card.getString("pan").substring(card.getString("pan").length() - 4);
                    cardc.holderName = card.getString("name");
                    cardc.expiry = card.getString("ex");
                    cardc.type = card.has("type") ? card.getString("type") : "P";
                    // A missing balance defaults to "0".
                    cardc.lastBalance = card.has("last_balance") ? card.getString("last_balance") : "0";

                    cards.add(cardc);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // trailing entry used to add a new card
        CardData cardc = new CardData();
        // The add entry is recognized later only by its pan equalling R.string.add, which the
        // click handler uses to choose CardDetailsActivity.
        cardc.imageResId = R.drawable.plus;
        cardc.pan = getString(R.string.add);
        cardc.maskedPan = getString(R.string.add);
        cardc.holderName = getString(R.string.neww);
        cardc.expiry = getString(R.string.card);
        cardc.type = "P";

        cards.add(cardc);
    }

    private void animateLabels(String newCountry, boolean left2right) {

        final AppTextView invisibleLabel;
        final AppTextView visibleLabel;
        // The label with the higher alpha is the one on screen. When both alphas are equal,
        // labelTwo is treated as visible.
        if (labelOne.getAlpha() > labelTwo.getAlpha()) {
            visibleLabel = labelOne;
            invisibleLabel = labelTwo;
        } else {
            visibleLabel = labelTwo;
            invisibleLabel = labelOne;
        }

        final int offset;
        // For left2right the new label starts at x 0 and the old one exits to cardWidth. Otherwise
        // the new label starts at cardWidth and the old one exits to x 0. Either way the new label
        // ends at leftOffset.
        if (left2right) {
            invisibleLabel.setX(0);
            offset = cardWidth;
        } else {
            invisibleLabel.setX(cardWidth);
            offset = 0;
        }

        invisibleLabel.setText(newCountry);

        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(visibleLabel, "alpha", 0f);

        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(invisibleLabel, "alpha", 1f);
        final ObjectAnimator leftInvisibleLabel = ObjectAnimator.ofFloat(invisibleLabel, "x", leftOffset);

        final ObjectAnimator rightVisibleLabel = ObjectAnimator.ofFloat(visibleLabel, "x", offset);


        final AnimatorSet animSet = new AnimatorSet();
        // All four animations run together for labels_animation_duration and swap which label has
        // alpha 1, so the next call picks the other label.
        animSet.playTogether(invisToVis, visToInvis, leftInvisibleLabel, rightVisibleLabel);
        animSet.setDuration(animationDuration);
        animSet.start();
    }


    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Replaces the override with the base context's configuration but keeps the override's
        // uiMode, so only its day/night setting takes effect. A null override is passed on
        // unchanged.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on each return to the screen so cards changed elsewhere appear. The
        // adapter exists because onCreate runs before the first onResume. loadCards swaps in a new
        // list, updateCards passes it to the adapter, and showCard refreshes the labels for the
        // stored position.
        adapter.reset();
        loadCards();
        adapter.updateCards(cards);
        showCard(currentPosition);
    }

    public void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_checkout);
        recyclerView.setLayoutManager(new CardSliderLayoutManager(this));

        loadCards();

        // The listeners are inner classes that read the cards field, so they always see the list
        // from the latest loadCards.
        adapter = new CardSliderAdapter(cards, new CardClickListener(), new CheckOutActivity.CardLongClickListener());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Waiting for SCROLL_STATE_IDLE means the labels change once per settled scroll,
                // not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onCardCentered();
                }
            }
        });

        // Kept for onCardCentered, which asks it for the active position.
        layoutManager = (CardSliderLayoutManager) recyclerView.getLayoutManager();

        // The snap helper makes flings settle with a card centered, which is what
        // getActiveCardPosition reports.
        new CardSnapHelper().attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_main);

        // Order matters: initRecyclerView fills cards, and initTemperatureSwitcher then reads
        // them.
        initRecyclerView();
        initLabels();
        initTemperatureSwitcher();
        serviceNameView = (AppTextView) findViewById(R.id.servicename);
        serviceNameView.setText(getIntent().getStringExtra("servicename"));
        ImageView serviceImage = (ImageView) findViewById(R.id.servicezimage);

        // The image address goes through TorleviaApp.identity first, and the placeholder shows
        // until loading finishes.
        Glide.with(CheckOutActivity.this)
                .load(TorleviaApp.identity(getIntent().getStringExtra("image")))
                .placeholder(R.drawable.ic_info_outline_white_48dp)
                .into(serviceImage);
        try {
            // Fields is a JSON array of objects with Name, DisplayValue and InqServiceFieldID. Any
            // parse failure or missing key aborts the whole loop, leaving the list without an
            // adapter.
            JSONArray Fields = new JSONArray(getIntent().getStringExtra("Fields"));

            ArrayList fields = new ArrayList();
            ArrayList values = new ArrayList();
            for (int i = 0; i < Fields.length(); i++) {


                JSONObject field = Fields.getJSONObject(i);
                // Every field is listed when inqServiceID is "#"; otherwise only fields whose
                // InqServiceFieldID is not "#" are listed. A missing inqServiceID extra throws
                // here and is caught below.
                if (getIntent().getStringExtra("inqServiceID").equals("#") || !field.getString("InqServiceFieldID").equals("#")) {
                    fields.add(field.getString("Name"));
                    // Fields with either of the two new-PIN names show "****" instead of their
                    // DisplayValue.
                    values.add(field.getString("Name").equals("New IPIN") || field.getString("Name").equals("الرقم السري الجديد") ? "****" : field.getString("DisplayValue"));
                }
            }
            CheckOutFieldAdapter listviewAdabter = new CheckOutFieldAdapter(CheckOutActivity.this, fields, values);
            listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(listviewAdabter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FrameLayout framelayout = (FrameLayout) findViewById(R.id.frameLayout);

        // Arabic uses the right-side background variant; every other language uses the default
        // one.
        framelayout.setBackgroundResource(LanguageHelper.getLanguage().equals("ar") ? R.drawable.temperature_backgroundright : R.drawable.temperature_background);
    }

    /**
     * Clicks are ignored when lm.isSmoothScrolling() is true or when no card is selected. Clicking a card at a
     * higher position scrolls to it, and clicks on lower positions do nothing.
     */
    private class CardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final CardSliderLayoutManager lm = (CardSliderLayoutManager) recyclerView.getLayoutManager();

            if (lm.isSmoothScrolling()) {
                return;
            }

            final int selectedPos = lm.getActiveCardPosition();
            if (selectedPos == RecyclerView.NO_POSITION) {

                return;
            }

            // Adapter position of the tapped card. When it equals the active position, the tap was
            // on the centered card.
            final int clickedPos = recyclerView.getChildAdapterPosition(view);
            if (clickedPos == selectedPos) {


                // Matches the trailing add entry by its pan text.
                if (((CardData) cards.get(selectedPos)).pan.equals(getString(R.string.add))) {
                    Intent intent = new Intent(CheckOutActivity.this, CardDetailsActivity.class);

                    intent.putExtra("name", ((CardData) cards.get(selectedPos)).holderName);
                    intent.putExtra("pan", ((CardData) cards.get(selectedPos)).pan);
                    intent.putExtra("ex", ((CardData) cards.get(selectedPos)).expiry);
                    intent.putExtra("type", ((CardData) cards.get(selectedPos)).type);


                    intent.putExtra("BUNDLE_IMAGE_ID", ((CardData) cards.get(selectedPos)).imageResId);

                    // Before Lollipop there is no shared-element transition, so the activity is
                    // started plainly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(intent);
                    } else {
                        final ViewGroup cardView = (CardView) view;
                        // The card's last child is shared under the name "shared"; the target
                        // layout needs a view with the same transition name for the animation to
                        // pair them.
                        final View sharedView = cardView.getChildAt(cardView.getChildCount() - 1);
                        final ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation(CheckOutActivity.this, sharedView, "shared");
                        startActivity(intent, options.toBundle());
                    }
                } else {
                    // Tapping a banned card does nothing.
                    if (!TorleviaApp.isBannedCard((((CardData) cards.get(selectedPos)).pan), CheckOutActivity.this)) {
                        Intent intent = new Intent(CheckOutActivity.this, IpinActivity.class);

                        // Field IDs and service data from this screen's intent are copied through
                        // unchanged for IpinActivity.
                        intent.putExtra("PanFieldID", getIntent().getStringExtra("PanFieldID"));
                        intent.putExtra("PinFieldID", getIntent().getStringExtra("PinFieldID"));
                        intent.putExtra("ExDateFieldID", getIntent().getStringExtra("ExDateFieldID"));
                        intent.putExtra("PinAlgorithm", getIntent().getStringExtra("PinAlgorithm"));

                        intent.putExtra("Pan_InqueryServiceFieldID", getIntent().getStringExtra("Pan_InqueryServiceFieldID"));
                        intent.putExtra("Pin_InqueryServiceFieldID", getIntent().getStringExtra("Pin_InqueryServiceFieldID"));
                        intent.putExtra("ExDate_InqueryServiceFieldID", getIntent().getStringExtra("ExDate_InqueryServiceFieldID"));


                        intent.putExtra("name", ((CardData) cards.get(selectedPos)).holderName);
                        intent.putExtra("pan", ((CardData) cards.get(selectedPos)).pan);
                        intent.putExtra("ex", ((CardData) cards.get(selectedPos)).expiry);
                        // The card's own type is sent as PaymentMethod, narrowing the incoming
                        // value to this card.
                        intent.putExtra("PaymentMethod", ((CardData) cards.get(selectedPos)).type);

                        intent.putExtra("ServiceID", getIntent().getStringExtra("ServiceID"));
                        intent.putExtra("inqServiceID", getIntent().getStringExtra("inqServiceID"));
                        intent.putExtra("key", getIntent().getStringExtra("key"));
                        intent.putExtra("inqServiceName", getIntent().getStringExtra("inqServiceName"));
                        intent.putExtra("Fields", getIntent().getStringExtra("Fields"));
                        intent.putExtra("name", getIntent().getStringExtra("name"));
                        intent.putExtra("code", getIntent().getStringExtra("code"));
                        intent.putExtra("image", getIntent().getStringExtra("image"));
                        intent.putExtra("QRID", getIntent().getStringExtra("QRID"));
                        intent.putExtra("QRPhone", getIntent().getStringExtra("QRPhone"));
                        intent.putExtra("QRName", getIntent().getStringExtra("QRName"));


                        intent.putExtra("BUNDLE_IMAGE_ID", ((CardData) cards.get(selectedPos)).imageResId);

                        startActivity(intent);
                    }
                }


            } else if (clickedPos > selectedPos) {
                // A tap on a card to the right scrolls to it and updates the labels at once. When
                // scrolling then goes idle, onCardCentered finds currentPosition already equal and
                // does nothing.
                recyclerView.smoothScrollToPosition(clickedPos);
                showCard(clickedPos);
            }
        }
    }

    private class CardLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            // Every path returns true, so the long press is always consumed and no click follows
            // it, even when it is ignored.
            final CardSliderLayoutManager lm = (CardSliderLayoutManager) recyclerView.getLayoutManager();

            if (lm.isSmoothScrolling()) {
                return true;
            }

            final int selectedPos = lm.getActiveCardPosition();
            if (selectedPos == RecyclerView.NO_POSITION) {

                return true;
            }

            final int clickedPos = recyclerView.getChildAdapterPosition(view);

            if (clickedPos == selectedPos) {


                // Unlike a tap, a long press on the centered card opens CardDetailsActivity for
                // any card, stored ones included.
                Intent intent = new Intent(CheckOutActivity.this, CardDetailsActivity.class);

                intent.putExtra("name", ((CardData) cards.get(selectedPos)).holderName);
                intent.putExtra("pan", ((CardData) cards.get(selectedPos)).pan);
                intent.putExtra("ex", ((CardData) cards.get(selectedPos)).expiry);
                intent.putExtra("type", ((CardData) cards.get(selectedPos)).type);

                intent.putExtra("BUNDLE_IMAGE_ID", ((CardData) cards.get(selectedPos)).imageResId);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(intent);
                } else {
                    final ViewGroup cardView = (CardView) view;
                    final View sharedView = cardView.getChildAt(cardView.getChildCount() - 1);
                    final ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(CheckOutActivity.this, sharedView, "shared");
                    startActivity(intent, options.toBundle());
                }
            } else if (clickedPos > selectedPos) {
                recyclerView.smoothScrollToPosition(clickedPos);
                showCard(clickedPos);
            }
            return true;
        }
    }

    /**
     * Creates the views the TextSwitcher alternates between, and both get the same style and
     * centering.
     */
    private class TextViewFactory implements ViewSwitcher.ViewFactory {

        final int textAppearanceResId;
        final boolean center;

        TextViewFactory(int textAppearanceResId, boolean center) {
            this.textAppearanceResId = textAppearanceResId;
            this.center = center;
        }

        @Override
        public View makeView() {
            final AppTextView textView = new AppTextView(CheckOutActivity.this);

            if (center) {
                textView.setGravity(Gravity.CENTER);
            }
            // Before API 23 only the two-argument setTextAppearance exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(CheckOutActivity.this, textAppearanceResId);
            } else {
                textView.setTextAppearance(textAppearanceResId);
            }
            return textView;
        }

    }
}
