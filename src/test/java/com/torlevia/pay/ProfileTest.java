/*
 * Exercises the profile screen, a ViewPager of fragments opened from Home, and the offers and
 * rates lists. Page 0 holds points, page 1 personal info and page 2 the password change. page
 * switches the pager and polls until the wanted fragment has a view, and toasted polls the latest
 * toast, because every save, redeem and list call answers asynchronously. The tests check the
 * stored preferences after an edit and a sign-in with a changed password. They also check that a
 * code redeems once, and that requests still in flight when the profile is destroyed don't throw.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.profile.ChangePasswordFragment;
import app.profile.PersonalInfoFragment;
import app.profile.PointsFragment;
import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {


    // The profile's page that holds this fragment, shown
    private static View page(FragmentActivity profile, Class<? extends Fragment> type, int position) throws Exception {
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(position, false);
        // A one-element array lets the lambda below store the match, since a lambda may only
        // capture effectively final locals.
        Fragment[] found = new Fragment[1];
        assertTrue(Run.until(() -> {
            for (Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists; if several match, the last one in
                // the manager's list wins.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        }));
        return found[0].getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static boolean toasted(String text) throws InterruptedException {
        // Only the latest toast is compared, so a matching toast that a later one replaced is
        // missed.
        return Run.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewNameAndEmailAreKept() throws Exception {
        // The inherited open helper signs in with this phone and opens the screen behind the given
        // Home menu id.
        FragmentActivity profile = (FragmentActivity) open("911000777", R.id.profile);
        View info = page(profile, PersonalInfoFragment.class, 1);
        type(info, R.id.name, "Yousif A. Ali");
        type(info, R.id.email, "yousif@example.org");
        info.findViewById(R.id.saveProfile).performClick();
        assertTrue(toasted(profile.getString(R.string.sucess)));
        // The email preference is updated once the save succeeds.
        assertEquals("yousif@example.org", TorleviaApp.getPref("Email", profile));

        // The name is checked only after Run.home runs again for the same phone, so it must be
        // what that later sign-in leaves in the preferences.
        Run.home("911000777");
        assertEquals("Yousif A. Ali", TorleviaApp.getPref("Name", profile));
    }

    @Test
    public void aChangedPasswordSignsInAndAWrongCurrentOneIsRefused() throws Exception {
        FragmentActivity profile = (FragmentActivity) open("911000888", R.id.profile);
        View password = page(profile, ChangePasswordFragment.class, 2);
        // A wrong current password gives the server's message, and the password stays unchanged.
        type(password, R.id.oldPass, "NotMyPassword");
        type(password, R.id.newPass, "NewSecret456");
        type(password, R.id.conPass, "NewSecret456");
        password.findViewById(R.id.savePass).performClick();
        assertTrue(toasted("The current password is wrong"));

        // Only the current password is retyped; the new and confirm fields keep "NewSecret456"
        // from before.
        type(password, R.id.oldPass, "Secret123");
        password.findViewById(R.id.savePass).performClick();
        assertTrue(toasted(profile.getString(R.string.sucess)));

        // A fresh sign-in screen that finishes shows the new password was accepted.
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        type(signing.getWindow().getDecorView(), R.id.phone, "911000888");
        type(signing.getWindow().getDecorView(), R.id.password, "NewSecret456");
        signing.findViewById(R.id.login).performClick();
        assertTrue(Run.until(signing::isFinishing));
    }

    @Test
    public void aRedeemedCodeAddsPointsOnce() throws Exception {
        FragmentActivity profile = (FragmentActivity) open("911000777", R.id.profile);
        View points = page(profile, PointsFragment.class, 0);
        TextView shown = points.findViewById(R.id.points);
        shown.performClick();
        assertTrue(Run.until(() -> shown.getText().length() > 0));
        // Stripping non-digits turns a label such as "350 points" into 350.
        int before = Integer.parseInt(shown.getText().toString().replaceAll("\\D", ""));
        type(points, R.id.code, "EID2026");
        points.findViewById(R.id.rdeemCode).performClick();
        assertTrue(toasted(profile.getString(R.string.sucess)));
        // A successful redeem adds 120 points to the shown count.
        assertEquals(before + 120, Integer.parseInt(shown.getText().toString().replaceAll("\\D", "")));

        type(points, R.id.code, "EID2026");
        points.findViewById(R.id.rdeemCode).performClick();
        // The same code a second time is refused, and the count stays at before + 120.
        assertTrue(toasted("This code was already used"));
        assertEquals(before + 120, Integer.parseInt(shown.getText().toString().replaceAll("\\D", "")));
    }

    @Test
    public void aSaveOrRedeemThatFailsAfterTheProfileIsLeftIsDropped() throws Exception {
        Run.home("911000777");
        // The activity is built directly, not through open, so the controller can later pause,
        // stop and destroy it.
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        View points = page(controller.get(), PointsFragment.class, 0);
        View info = page(controller.get(), PersonalInfoFragment.class, 1);
        // The token is spoiled only after both pages are shown, so that the redeem and the save
        // below are the requests that fail.
        TorleviaApp.savePreference("Token", "expired", controller.get());
        type(points, R.id.code, "EID2026");
        points.findViewById(R.id.rdeemCode).performClick();
        type(info, R.id.name, "Yousif Ali");
        type(info, R.id.email, "yousif@example.org");
        info.findViewById(R.id.saveProfile).performClick();
        // Both requests are still in flight when the profile is destroyed.
        controller.pause().stop().destroy();
        // The sleep and the idle let the failed replies reach the main looper after destruction;
        // the test has no assertion and passes as long as nothing throws.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOffersAndTheRatesAreListedFromTheServer() throws Exception {
        Activity offers = open("911000777", R.id.offers);
        ListView offerList = offers.findViewById(R.id.offers);
        // The lists fill only after the server replies, so the test polls for the adapter, then
        // for two offers and, below, three currencies.
        assertTrue(Run.until(() -> offerList.getAdapter() != null && offerList.getAdapter().getCount() == 2));

        Activity rates = open("911000777", R.id.rates);
        ListView rateList = rates.findViewById(R.id.currencies);
        assertTrue(Run.until(() -> rateList.getAdapter() != null && rateList.getAdapter().getCount() == 3));
    }
}
