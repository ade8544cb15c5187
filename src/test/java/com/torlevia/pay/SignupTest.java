/*
 * Covers sign-up with a one-time code, a refused phone, a wrong code, client-side password checks,
 * password reset, the terms dialog and the handoff of non-Sudan numbers to Account Kit.
 * Robolectric records screens started for a result without running them. The tests therefore wait
 * for the recorded request, build the code screen from its intent themselves, and hand its result
 * code and data back to the caller with receiveResult. signIn returns the screen after sign-in, or
 * null when a toast came first, so the tests can check both acceptance and refusal.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static SignupActivity signupForm(String phone, String password, String confirm) throws Exception {
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        signing.findViewById(R.id.signup).performClick();
        SignupActivity signup = (SignupActivity) Run.next(signing);
        type(signup, R.id.phone, phone);
        // The name is fixed so the sign-in test can compare the stored Name preference.
        type(signup, R.id.name, "Sara Ali");
        type(signup, R.id.password, password);
        type(signup, R.id.confirm, confirm);
        // Submitting runs the checks and, if they pass, contacts the server asynchronously.
        signup.findViewById(R.id.signup1).performClick();
        return signup;
    }

    // The next screen caller opened for a result (plain starts are listed there too, with request code -1), or null
    private static ShadowActivity.IntentForResult requestOf(Activity caller) {
        // Each call removes one recorded start from the queue, so the entries skipped here and the
        // one returned are no longer there afterwards.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode >= 0) {
                return r;
            }
        }
        return null;
    }

    private static ShadowActivity.IntentForResult awaitRequest(Activity caller, Class<?> screen) throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The code screen is requested only after the server replies, so the test polls, and the
        // request it finds must target the expected screen.
        assertTrue(Run.until(() -> (request[0] = requestOf(caller)) != null));
        assertEquals(screen.getName(), request[0].intent.getComponent().getClassName());
        return request[0];
    }

    // Types the code that the server sent (or a wrong one) on the code screen that caller opened, and hands its result back
    private static void answerOtp(Activity caller, boolean rightCode) throws Exception {
        ShadowActivity.IntentForResult request = awaitRequest(caller, OtpActivity.class);
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, request.intent).setup().get();
        // The OTP extra carries the code that was sent; appending "1" makes it wrong, so "123456"
        // becomes "1234561".
        type(otp, R.id.otp, request.intent.getStringExtra("OTP") + (rightCode ? "" : "1"));
        otp.findViewById(R.id.verify).performClick();
        // The code screen finishes as soon as verify is tapped, whether the code is right or
        // wrong.
        assertTrue(otp.isFinishing());
        // Feeding the result back with the original intent lets the caller's onActivityResult
        // handle it as if the code screen had returned.
        shadowOf(caller).receiveResult(request.intent, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
    }

    private static void signUp(String phone, String password) throws Exception {
        SignupActivity signup = signupForm(phone, password, password);
        answerOtp(signup, true);
        // The form closes after the registration reply, and the next screen is sign-in.
        assertTrue(Run.until(signup::isFinishing));
        assertEquals("Done. Sign in to continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(Run.next(signup) instanceof SigningActivity);
    }

    private static Activity signIn(String phone, String password) throws Exception {
        // Clearing toasts lets the poll below tell a new refusal toast from an older one.
        ShadowToast.reset();
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        type(signing, R.id.phone, phone);
        type(signing, R.id.password, password);
        signing.findViewById(R.id.login).performClick();
        // This waits for whichever comes first, finishing or a toast, and a timeout is not
        // asserted here.
        Run.until(() -> signing.isFinishing() || ShadowToast.getLatestToast() != null);
        // A screen that is still open means the sign-in was refused.
        return signing.isFinishing() ? Run.next(signing) : null;
    }

    @Test
    public void signUpASudanNumberThenSignInWithIt() throws Exception {
        signUp("912000001", "NewPass123");
        Activity home = signIn("912000001", "NewPass123");
        assertTrue(home instanceof HomeActivity);
        assertEquals("Sara Ali", TorleviaApp.getPref("Name", home));
        // The phone is stored in international form, with +249 in front of the typed number.
        assertEquals("+249912000001", TorleviaApp.getPref("Phone", home));
    }

    @Test
    public void aRegisteredPhoneIsRefusedWithTheServersMessage() throws Exception {
        SignupActivity signup = signupForm("912345678", "NewPass123", "NewPass123");
        assertTrue(Run.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("This phone number is already registered", ShadowToast.getTextOfLatestToast());
        // No code screen was requested, so no code was sent for the refused phone.
        assertNull(requestOf(signup));
    }

    @Test
    public void aWrongCodeShowsWrongotpAndSignsNobodyUp() throws Exception {
        SignupActivity signup = signupForm("912000003", "NewPass123", "NewPass123");
        answerOtp(signup, false);
        assertEquals(signup.getString(R.string.wrongotp), ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
        // A sign-in with the same details fails, so the wrong code registered nothing.
        assertNull(signIn("912000003", "NewPass123"));
    }

    @Test
    public void aShortPasswordOrAConfirmMismatchIsRefusedBeforeAnyRequest() throws Exception {
        // A password of "short" sets an error on the password field.
        SignupActivity signup = signupForm("912000004", "short", "short");
        assertNotNull(((TextInputLayout) signup.findViewById(R.id.passwordInputLayout)).getError());
        // Matching passwords of the accepted form but a differing confirm set the error on the
        // confirm field.
        signup = signupForm("912000004", "NewPass123", "NewPass124");
        assertNotNull(((TextInputLayout) signup.findViewById(R.id.confirmInputLayout)).getError());
        // No dialog was shown for either refused form.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetThenSignInWithTheNewPasswordAndNotTheOld() throws Exception {
        signUp("912000005", "OldPass123");
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        type(signing, R.id.phone, "912000005");
        // With the phone filled in, forgot opens the code screen for a result from the sign-in
        // screen.
        signing.findViewById(R.id.forgot).performClick();
        answerOtp(signing, true);
        // After a right code, sign-in opens the reset screen.
        ResetActivity reset = (ResetActivity) Run.next(signing);
        // The reset screen's phone is already filled with the +249 form.
        assertEquals("+249912000005", ((EditText) reset.findViewById(R.id.phone)).getText().toString());
        type(reset, R.id.password, "NewPass456");
        type(reset, R.id.confirm, "NewPass456");
        reset.findViewById(R.id.resetButton).performClick();
        assertTrue(Run.until(reset::isFinishing));

        // After the reset, the old password is refused and the new one opens Home.
        assertNull(signIn("912000005", "OldPass123"));
        assertTrue(signIn("912000005", "NewPass456") instanceof HomeActivity);
    }

    @Test
    public void theTermsDialogShowsTheServersPolicy() throws Exception {
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        signing.findViewById(R.id.signup).performClick();
        Activity signup = Run.next(signing);
        signup.findViewById(R.id.signinhere).performClick();
        // The terms arrive from the server, so the dialog appears asynchronously.
        assertTrue(Run.until(() -> ShadowDialog.getLatestDialog() != null));
        String terms = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(terms, terms.contains("Your account") && terms.contains("A payment made with your card is final"));
    }

    @Test
    public void aNumberOutsideSudanIsHandedToAccountKitAndACancelComesBack() throws Exception {
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        signing.findViewById(R.id.signup).performClick();
        SignupActivity signup = (SignupActivity) Run.next(signing);
        ((CountryCodePicker) signup.findViewById(R.id.ccp)).setCountryForNameCode("EG");
        type(signup, R.id.phone, "1001234567");
        type(signup, R.id.name, "Omar");
        type(signup, R.id.password, "NewPass123");
        type(signup, R.id.confirm, "NewPass123");
        signup.findViewById(R.id.signup1).performClick();

        ShadowActivity.IntentForResult request = awaitRequest(signup, AccountKitActivity.class);
        AccountKitConfiguration configuration = request.intent.getParcelableExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        // Account Kit is started with the full number, the +20 code followed by the typed digits.
        assertEquals("+201001234567", configuration.getInitialPhoneNumber().toString());

        // the phone sign-in service can't be reached: the user backs out of its screen
        Constructor<?> impl = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructors()[0];
        impl.setAccessible(true);
        Intent cancelled = new Intent().putExtra(AccountKitLoginResult.RESULT_KEY,
                (AccountKitLoginResult) impl.newInstance(null, null, null, 0L, null, true));
        // Returning RESULT_CANCELED with that result exercises the back-out path.
        shadowOf(signup).receiveResult(request.intent, Activity.RESULT_CANCELED, cancelled);
        // After a cancel, the signup form stays open.
        assertFalse(signup.isFinishing());
    }
}
