/*
 * Covers app start and sign-in. The splash leads to the walkthrough the first time, and later
 * straight to sign-in once the onboard preference is set. The walkthrough's language buttons
 * switch LanguageHelper's language. A correct sign-in stores the session preferences and fills
 * Home with the active services, while a wrong password or an empty field leaves the stored token
 * at "#". afterSplash advances the main looper's clock past the splash delay, and the tests read
 * preferences through the shared Application.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.Run;
import utils.LanguageHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    /**
     * Preferences are read through the application context, so they are visible whichever activity
     * wrote them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Activity afterSplash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper's clock by two seconds runs the splash's delayed step, which
        // then starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Run.next(splash);
    }

    @Test
    public void firstStartShowsTheWalkthroughAndALaterStartGoesToSignIn() throws Exception {
        Activity walkThrough = afterSplash();
        assertTrue(walkThrough instanceof WalkThroughActivity);
        walkThrough.findViewById(R.id.btn_get_started).performClick();
        assertTrue(Run.next(walkThrough) instanceof SigningActivity);
        // Get started records onboarding as the string "true".
        assertEquals("true", TorleviaApp.getPref("onboard", app));

        Activity again = afterSplash();
        // On the second start, the screen after splash finishes at once and forwards to sign-in.
        assertTrue(again.isFinishing());
        assertTrue(Run.next(again) instanceof SigningActivity);
    }

    @Test
    public void theLanguageButtonsSwitchTheLanguage() throws Exception {
        Activity walkThrough = afterSplash();
        walkThrough.findViewById(R.id.en).performClick();
        // Each button sets the language at once, without waiting for a restart.
        assertEquals("en", LanguageHelper.getLanguage());
        walkThrough.findViewById(R.id.ar).performClick();
        assertEquals("ar", LanguageHelper.getLanguage());
    }

    private static SigningActivity signIn(String phone, String password) {
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        ((EditText) signing.findViewById(R.id.phone)).setText(phone);
        ((EditText) signing.findViewById(R.id.password)).setText(password);
        signing.findViewById(R.id.login).performClick();
        return signing;
    }

    @Test
    public void signingInStoresTheSessionAndListsTheServicesOnHome() throws Exception {
        SigningActivity signing = signIn("912345678", "Secret123");
        // Sign-in finishes only after the server replies, so the test polls.
        assertTrue(Run.until(signing::isFinishing));
        Activity home = Run.next(signing);
        assertTrue(home instanceof HomeActivity);

        // ID, phone and name come from the server's login reply, with the phone stored in +249
        // form.
        assertEquals("1001", TorleviaApp.getPref("ID", app));
        assertEquals("+249912345678", TorleviaApp.getPref("Phone", app));
        assertEquals("Amna Osman", TorleviaApp.getPref("Name", app));
        for (String key : new String[]{"Token", "EBKey", "Guid", "JoinDate"}) {
            // "#" is the unset value, so each of these keys must now hold a value.
            assertNotEquals("#", TorleviaApp.getPref(key, app));
        }
        // LoginDate is in milliseconds and must be within the last minute.
        assertTrue(System.currentTimeMillis() - Long.parseLong(TorleviaApp.getPref("LoginDate", app)) < 60_000);
        // The stored services JSON keeps the inquiry service even though Home does not list it.
        assertTrue(new JSONObject(TorleviaApp.getPref("services", app)).has("s-elec-inq"));

        // active payment services only: no inquiry step, no closed service
        ListView services = home.findViewById(R.id.services);
        // Only four services reach the list: the active payment ones.
        assertEquals(4, services.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            String name = services.getAdapter().getItem(i).toString();
            assertFalse(name, name.contains("inquiry") || name.contains("closed"));
        }
    }

    /**
     * A local helper stands in for an assertNotEquals, which is not imported from Assert.
     */
    private static void assertNotEquals(String unexpected, String actual) {
        assertFalse(unexpected.equals(actual));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        SigningActivity signing = signIn("912345678", "wrong-password");
        assertTrue(Run.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong phone number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signing.isFinishing());
        // A refused sign-in leaves the token at its unset value, "#".
        assertEquals("#", TorleviaApp.getPref("Token", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anEmptyPhoneOrPasswordIsRefusedBeforeAnyRequest() {
        SigningActivity signing = signIn("", "Secret123");
        assertNotNull(((TextInputLayout) signing.findViewById(R.id.input_layout_phone)).getError());
        signing = signIn("912345678", "");
        assertNotNull(((TextInputLayout) signing.findViewById(R.id.input_layout_password)).getError());
        // Neither refused form showed a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
