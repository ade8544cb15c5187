/*
 * Builds the profile screen: a toolbar with a custom title and back navigation, the stored user
 * name, join date and app version, and three tabs bound to a ViewPager through MainPagerAdapter.
 * Each tab label is an AppHeadTextView from createTabView, and a tab listener restyles these
 * labels so the selected one is white and centered and the others gray. Tab taps move the pager
 * and pager swipes select tabs, so both stay on the same index.
 */
package com.torlevia.pay;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import utils.LanguageHelper;
import app.profile.ChangePasswordFragment;
import app.profile.MainPagerAdapter;
import app.profile.PersonalInfoFragment;
import app.profile.PointsFragment;

import com.torlevia.pay.views.AppHeadTextView;
import com.torlevia.pay.views.AppTextView;
import com.google.android.material.tabs.TabLayout;

import java.text.MessageFormat;
import java.util.Objects;

public class UserActivity extends AppCompatActivity implements PointsFragment.PointsListener, PersonalInfoFragment.Listener, ChangePasswordFragment.ChangePasswordListener {

    /**
     * isSelected only sets the starting color, because the listener in onCreate recolors labels on
     * every selection change using the same white and gray.
     */
    private View createTabView(String tabName, boolean isSelected) {
        AppHeadTextView tv = new AppHeadTextView(this);
        tv.setId(0);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(rlp);
        tv.setTextSize(15f);
        if (isSelected)
            tv.setTextColor(Color.WHITE);
        else
            tv.setTextColor(Color.GRAY);
        tv.setText(tabName);
        return tv;
    }

    /**
     * The toolbar's up arrow acts exactly like the back button, and returning true reports the
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Copies the base context's current resource configuration, such as its locale, over the
     * requested override and keeps only the requested uiMode. This lets the override change day or
     * night mode without resetting other settings. A null override is passed on untouched.
     */
    @Override
    public void applyOverrideConfiguration(Configuration global) {
        if (global != null) {
            int uiMode = global.uiMode;
            global.setTo(getBaseContext().getResources().getConfiguration());
            global.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(global);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails fast if the toolbar did not become the action bar, and the later
        // getSupportActionBar calls rely on that check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.action_bar, null);
        AppHeadTextView title = view.findViewById(R.id.actiontitle);
        title.setText(getString(R.string.profile));
        getSupportActionBar().setCustomView(view);
        final AppTextView userName = (AppTextView) findViewById(R.id.username);
        final AppTextView join = (AppTextView) findViewById(R.id.join);
        AppTextView versionCode = (AppTextView) findViewById(R.id.app_version);
        // Each line joins a label string and a value with a space, and the join date line also
        // ends with a trailing space. The name and join date are read from stored preferences
        // under Name and JoinDate.
        versionCode.setText(MessageFormat.format("{0} {1}", getString(R.string.app_version), TorleviaApp.getAppVersionName(this)));
        userName.setText(TorleviaApp.getPref("Name", this));
        join.setText(MessageFormat.format("{0} {1} ", getString(R.string.joinDate), TorleviaApp.getPref("JoinDate", this)));
        // For Arabic, the default up icon is replaced with the ic_chevron_right drawable.
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        // START follows the layout direction, so these lines align left in English and right under
        // a right-to-left locale.
        userName.setGravity(Gravity.START);
        join.setGravity(Gravity.START);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // Only the first tab starts in the selected style, which matches the pager opening on page
        // 0.
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(
                getString(R.string.tab1), true)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(
                getString(R.string.tab2), false)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(
                getString(R.string.tab3), false)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        ((AppHeadTextView) Objects.requireNonNull(tabLayout.getTabAt(0).getCustomView())).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count given to the adapter is the tab count, three, so every tab has a page.
        final MainPagerAdapter adapter = new MainPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping the pager selects the matching tab, and the listener below moves the pager when
        // a tab is tapped.
        viewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab p) {
                ((AppHeadTextView) Objects.requireNonNull(p.getCustomView())).setTextColor(Color.WHITE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab p) {
                ((AppHeadTextView) Objects.requireNonNull(p.getCustomView())).setTextColor(Color.GRAY);
                ((AppHeadTextView) Objects.requireNonNull(p.getCustomView())).setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
            }

            @Override
            public void onTabSelected(TabLayout.Tab p) {
                // The pager follows the tapped tab by position. onTabUnselected has already reset
                // the previous label to gray with inherited alignment.
                viewPager.setCurrentItem(p.getPosition());
                ((AppHeadTextView) Objects.requireNonNull(p.getCustomView())).setTextColor(Color.WHITE);
                ((AppHeadTextView) Objects.requireNonNull(p.getCustomView())).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        });
    }
}
