/*
 * Runs the first-launch walkthrough, or skips straight to SigningActivity when the onboard
 * preference no longer holds "#". Otherwise it puts two pages into an OnboardingPagerAdapter and
 * adds one indicator dot per page. A get-started button slides in on the last page and out when
 * the user swipes back from it. That button opens SigningActivity and stores "true" under onboard,
 * which ends the walkthrough for later launches. The Arabic and English buttons set the locale and
 * recreate the activity.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import utils.LanguageHelper;
import locale.LocaleHelper;
import onboarding.OnboardingItem;
import onboarding.OnboardingPagerAdapter;

import com.torlevia.pay.views.AppButton;

import java.util.ArrayList;

public class WalkThroughActivity extends AppCompatActivity {
    private AppButton getStartedButton;
    /**
     * Holds the one-based number of the last selected page, position plus one, where 0 means no
     * page change yet. The page listener compares it with dotCount to tell when the user leaves
     * the last page.
     */
    int currentPage = 0;
    ArrayList items = new ArrayList<>();
    private LinearLayout dotsContainer;
    /**
     * dots and dotCount are filled by setupDots from the adapter's count, and the page listener
     * indexes dots by page position.
     */
    private ImageView[] dots;
    private int dotCount;
    private OnboardingPagerAdapter adapter;

    /**
     * Sets the locale on the application context, then recreates the activity so its views are
     * rebuilt in the new language. onCreate then runs again from the start.
     */
    private void changeLanguage(String lang) {
        LocaleHelper.setLocale(getApplicationContext(), lang);
        recreate();
    }

    /**
     * finish removes the walkthrough, so going back from the signing screen does not return here.
     */
    private void openSigningActivity() {
        startActivity(new Intent(this.getApplicationContext(), SigningActivity.class));
        TorleviaApp.savePreference("onboard", "true", this);
        finish();
    }

    private void onGetStartedClicked(View view) {
        openSigningActivity();
    }

    /**
     * Skips the recreate when Arabic is already the current language, and the English handler does
     * the same for en.
     */
    private void onArabicClicked(View view) {
        if (!LanguageHelper.getLanguage().equals("ar")) {
            changeLanguage("ar");
        }
    }

    private void onEnglishClicked(View view) {
        if (!LanguageHelper.getLanguage().equals("en")) {
            changeLanguage("en");
        }
    }

    /**
     * Adds one unselected dot per adapter page, each with 6 pixel side margins, then marks dot 0
     * selected to match the pager's first page. It needs adapter to be set first and to hold at
     * least one page.
     */
    private void setupDots() {
        this.dotCount = adapter.getCount();
        dots = new ImageView[dotCount];
        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageResource(R.drawable.non_selected_item_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(6, 0, 6, 0);
            dotsContainer.addView(dots[i], params);
        }
        dots[0].setImageResource(R.drawable.selected_item_dot);
    }

    @Override
    public void applyOverrideConfiguration(Configuration global) {
        if (global != null) {
            int uiMode = global.uiMode;
            global.setTo(getBaseContext().getResources().getConfiguration());
            global.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(global);
    }

    /**
     * Slides the button down, and only when the animation ends clears it and sets it GONE, so the
     * button stays visible while it slides out.
     */
    public void hideGetStarted() {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_anim);
        getStartedButton.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getStartedButton.clearAnimation();
                getStartedButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * titles, subtitles and imageIds are parallel arrays read at the same index, and titles.length
     * drives the loop, so the other two arrays need as many entries. Each call appends to items,
     * so it runs once per onCreate before the adapter is built.
     */
    public void loadItems() {
        int[] titles = {R.string.addnormalcard, R.string.addvcard
        };
        int[] subtitles = {R.string.addYourCard, R.string.createDigitalWallet
        };

        int[] imageIds = {R.drawable.ic_credit_card_black_24dp, R.drawable.vcard
        };
        for (int i = 0; i < titles.length; i++) {
            OnboardingItem item = new OnboardingItem();
            item.setImageId(imageIds[i]);
            item.setTitle(this.getResources().getString(titles[i]));
            item.setSubtitle(this.getResources().getString(subtitles[i]));
            items.add(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        // Any stored value other than "#" goes straight to signing.
        if (!TorleviaApp.getPref("onboard", this).equals("#")) {
            // return skips building the walkthrough views, since this activity has already called
            // finish.
            openSigningActivity();
            return;
        }

        getStartedButton = (AppButton) findViewById(R.id.btn_get_started);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager_introduction);
        // For Arabic, a 180 degree Y rotation flips the pager horizontally so pages read right to
        // left.
        if (LanguageHelper.getLanguage().equalsIgnoreCase("ar")) {
            viewPager.setRotationY(180);
        }
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        loadItems();
        adapter = new OnboardingPagerAdapter(this, items);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
                // no-op
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no-op
            }

            @Override
            public void onPageSelected(int position) {
                // All dots are reset before the selected one is highlighted, so exactly one dot
                // shows as selected.
                for (int i = 0; i < dotCount; i++) {
                    dots[i].setImageResource(R.drawable.non_selected_item_dot);
                }

                dots[position].setImageResource(R.drawable.selected_item_dot);
                // With two pages, selecting position 1 gives 2, which equals dotCount, so the
                // button slides in. Swiping back to position 0 gives 1, which is dotCount minus 1
                // while currentPage is still 2, so the button slides out.
                int tempCurrentPage = position + 1;
                if (tempCurrentPage == dotCount) {
                    showGetStarted();
                } else {
                    if (tempCurrentPage == dotCount - 1 && currentPage == dotCount) {
                        hideGetStarted();
                    }
                }
                currentPage = tempCurrentPage;
            }
        });
        getStartedButton.setOnClickListener((view) -> {
            onGetStartedClicked(view);
        });

        setupDots();

        AppButton arButton = (AppButton) findViewById(R.id.ar);
        AppButton enButton = (AppButton) findViewById(R.id.en);
        arButton.setOnClickListener((view) -> {
            onArabicClicked(view);
        });
        enButton.setOnClickListener((view) -> {
            onEnglishClicked(view);
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full-screen flag is applied on each resume, which hides the status bar whenever the
        // screen returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The button turns VISIBLE as the slide-up starts, so it is seen moving in, and it stays
     * visible afterwards.
     */
    public void showGetStarted() {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_anim);
        getStartedButton.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                getStartedButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getStartedButton.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
