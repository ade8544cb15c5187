/*
 * Robolectric tests of the Tirhal payment screen, using the stub server from AppTest for driver
 * lookups and card balances. open logs in, saves two cards and waits until the screen has received
 * its setup. fill types the driver id, card, expiry and amount, picks a service type and taps
 * showipin, which either refuses the input locally or sends an inquiry. The tests follow a payment
 * through the confirm dialog and the PIN pad, and also cover the setup-gated link, the server's
 * error for an unknown driver, local card checks and card autocomplete.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class TirhalTest extends AppTest {

    // Home's Tirhal screen once its setup has come (the service types are listed)
    private static TirhalActivity open() throws Exception {
        // Logs in with this phone number and returns the home screen.
        Activity home = Run.home("911000777");
        TorleviaApp.saveCard(new JSONObject().put("name", "Yousif").put("pan", "6280 0012 3456 7890").put("ex", "28/12").put("type", "P"), home);
        // Both cards start with the same digits, so only a longer prefix tells them apart in the
        // autocomplete test; this card's expiry, 23/01, is the one that test expects.
        TorleviaApp.saveCard(new JSONObject().put("name", "Yousif 2").put("pan", "6280 0055 5566 6677").put("ex", "23/01").put("type", "P"), home);
        shadowOf(home).clickMenuItem(R.id.tirhal);
        TirhalActivity tirhal = (TirhalActivity) Run.next(home);
        Spinner types = tirhal.findViewById(R.id.servicetype);
        // Three service types in the spinner show that the setup reply has arrived.
        assertTrue(Run.until(() -> types.getAdapter().getCount() == 3));
        return tirhal;
    }

    private static void fill(Activity tirhal, String driver, String pan, String expiry, String amount, int type) {
        ((EditText) tirhal.findViewById(R.id.tirhalid)).setText(driver);
        ((EditText) tirhal.findViewById(R.id.cardpan)).setText(pan);
        ((EditText) tirhal.findViewById(R.id.cardex)).setText(expiry);
        ((EditText) tirhal.findViewById(R.id.amount)).setText(amount);
        ((Spinner) tirhal.findViewById(R.id.servicetype)).setSelection(type);
        // Idling after the selection lets the spinner's listener run before showipin is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tirhal.findViewById(R.id.showipin).performClick();
    }

    @Test
    public void aDriverIsInquiredConfirmedAndPaidWithThePin() throws Exception {
        // The balance is read before the flow so the deduction can be checked exactly.
        double before = server.balance("6280001234567890");
        TirhalActivity tirhal = open();
        fill(tirhal, "70001", "6280 0012 3456 7890", "28/12", "75", 1);
        // The progress dialog is shown while the inquiry is pending; the wait ends when a
        // different dialog replaces it.
        assertTrue(Run.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message must carry the name the server returns for driver 70001.
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).contains("Musa Adam"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming reveals the PIN pad.
        assertEquals(View.VISIBLE, tirhal.findViewById(R.id.ipin).getVisibility());

        // The digit buttons share a parent with ipinGo and are found by their digit tags.
        ViewGroup pad = (ViewGroup) tirhal.findViewById(R.id.ipinGo).getParent();
        for (char digit : "1234".toCharArray()) {
            pad.findViewWithTag(String.valueOf(digit)).performClick();
        }
        tirhal.findViewById(R.id.ipinGo).performClick();
        // a second tap while the payment is in flight sends nothing
        tirhal.findViewById(R.id.ipinGo).performClick();
        // The screen finishes once the payment reply has come.
        assertTrue(Run.until(tirhal::isFinishing));
        ResultActivity result = (ResultActivity) Run.next(tirhal);
        assertEquals(result.getString(R.string.sucess), PaymentTest.text(result, R.id.status));
        // Exactly 75 is deducted, so the second tap did not pay again; two payments would take
        // 150.
        assertEquals(before - 75, server.balance("6280001234567890"), 0.001);
        // The real-time sleep and idle give a late reply to the second tap time to arrive, and no
        // further screen may be started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tirhal).getNextStartedActivity());
    }

    @Test
    public void theSetupsLinkOpensOnlyOnceTheSetupHasCome() throws Exception {
        TirhalActivity tirhal = open();
        // With the setup stored, the link opens the address the setup supplied.
        tirhal.findViewById(R.id.did).performClick();
        assertEquals("https://app.walletservice.example/Tirhal/did", shadowOf(tirhal).getNextStartedActivity().getDataString());
        // Removing the stored value shows that the link reads it from preferences on every click.
        TorleviaApp.prefs.edit().remove("tirhal_setup_did").commit();
        tirhal.findViewById(R.id.did).performClick();
        assertNull(shadowOf(tirhal).getNextStartedActivity());
    }

    @Test
    public void anUnknownDriverShowsTheServersErrorDialog() throws Exception {
        TirhalActivity tirhal = open();
        // Driver 79999 is unknown to the server, so the inquiry fails and the server's error is
        // shown.
        fill(tirhal, "79999", "6280 0012 3456 7890", "28/12", "75", 1);
        assertTrue(Run.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals(tirhal.getString(R.string.tirhalid_error), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void anInvalidOrBannedCardIsRefusedBeforeAnyRequest() throws Exception {
        TirhalActivity tirhal = open();
        // The dialog shown before is kept so the test can prove that no new dialog appears for a
        // short PAN.
        Dialog before = ShadowDialog.getLatestDialog();
        fill(tirhal, "70001", "1234", "28/12", "75", 1);
        // A four-digit PAN is refused with an error on the input layout, before any request.
        assertNotNull(((TextInputLayout) tirhal.findViewById(R.id.panInputLayout)).getError());
        assertSame(before, ShadowDialog.getLatestDialog());
        fill(tirhal, "70001", "6391 8412 3456 7890", "28/12", "75", 1);
        AlertDialog banned = (AlertDialog) ShadowDialog.getLatestDialog();
        // This PAN's prefix is banned, so a dialog titled banned_card is shown instead of an
        // inquiry.
        assertEquals(tirhal.getString(R.string.banned_card), String.valueOf(shadowOf(banned).getTitle()));
    }

    @Test
    public void aFilteredCardSuggestionFillsItsOwnExpiry() throws Exception {
        TirhalActivity tirhal = open();
        AutoCompleteTextView pan = tirhal.findViewById(R.id.cardpan);
        // The dropdown only filters and shows for a focused field.
        pan.requestFocus();
        pan.setText("6280 0055");
        shadowOf(Looper.getMainLooper()).idle();
        pan.showDropDown();
        // The extra 100 ms lets the filter publish its result before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the second saved card matches the typed prefix.
        assertEquals(1, pan.getAdapter().getCount());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        // Picking it fills that card's own expiry, not the first card's.
        assertEquals("23/01", ((EditText) tirhal.findViewById(R.id.cardex)).getText().toString());
    }
}
