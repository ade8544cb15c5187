/*
 * Tests the saved-inputs screens, the list opened from Home's menu and the details screen used
 * both to add and to edit. It starts the WalletServer stub once per class and signs in fresh
 * before each test rather than using AppTest. Save and delete each ask for confirmation in an
 * alert dialog that confirm accepts. After that the details screen finishes when the server
 * replies, or forwards to sign-in when the reply is 401.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Run;
import stub.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class SavedInputsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.start();
    }

    @Before
    public void signIn() throws Exception {
        // The static prefs field is cleared before each sign-in so the test does not start with
        // the preferences object a previous test left there.
        TorleviaApp.prefs = null;
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        ((EditText) signing.findViewById(R.id.phone)).setText("912345678");
        ((EditText) signing.findViewById(R.id.password)).setText("Secret123");
        signing.findViewById(R.id.login).performClick();
        // The sign-in screen finishes only after the login reply, so the test polls.
        assertTrue(Run.until(signing::isFinishing));
    }

    private static void confirm() {
        // Both save and delete open an alert dialog first, and this accepts the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Activity openFromHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The saved-inputs screen is reached through Home's my_inputs menu item.
        shadowOf(home).clickMenuItem(R.id.my_inputs);
        return Run.next(home);
    }

    @Test
    public void anInputIsAddedListedAndDeleted() throws Exception {
        Activity inputs = openFromHome();
        inputs.findViewById(R.id.addinput).performClick();
        Activity details = Run.next(inputs);
        ((EditText) details.findViewById(R.id.title)).setText("Home meter");
        ((EditText) details.findViewById(R.id.value)).setText("04123456789");
        details.findViewById(R.id.save).performClick();
        confirm();
        // The details screen closes only after the server confirms the save.
        assertTrue(Run.until(details::isFinishing));

        // A new list screen is built so it loads the inputs as they stand after the save, and the
        // test expects exactly one.
        inputs = Robolectric.buildActivity(MyInputsActivity.class).setup().get();
        ListView list = inputs.findViewById(R.id.inputs);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        details = Run.next(inputs);
        assertEquals("Home meter", ((EditText) details.findViewById(R.id.title)).getText().toString());
        details.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(Run.until(details::isFinishing));
        // After the delete, the inputs stored for the signed-in user's ID are an empty array.
        assertEquals(0, TorleviaApp.loadInput(TorleviaApp.getPref("ID", details), details).length());
    }

    @Test
    public void anEmptyTitleIsRefusedBeforeAsking() {
        // Built with no extras; the test expects its save button to validate the title.
        Activity details = Robolectric.buildActivity(InputDetailsActivity.class).setup().get();
        ((EditText) details.findViewById(R.id.value)).setText("1");
        details.findViewById(R.id.save).performClick();
        assertNotNull(((TextInputLayout) details.findViewById(R.id.titleInputLayout)).getError());
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog was created or none is showing, so validation stops the save before the
        // confirmation step.
        assertTrue(asked == null || !asked.isShowing());
    }

    @Test
    public void a401ReplyReturnsToSignIn() throws Exception {
        // An "expired" token makes the stub answer 401, as the test name says.
        TorleviaApp.savePreference("Token", "expired", RuntimeEnvironment.getApplication());
        Activity details = Robolectric.buildActivity(InputDetailsActivity.class,
                new Intent().putExtra("isAdd", false).putExtra("key", "k").putExtra("title", "t").putExtra("value", "v")).setup().get();
        details.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(Run.until(details::isFinishing));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(SigningActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(details.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
    }
}
