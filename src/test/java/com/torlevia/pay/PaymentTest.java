/*
 * Drives the top-up payment flow end to end under Robolectric. Each test signs in through the
 * inherited setup, saves a card where needed, taps the service on Home, fills its form, picks an
 * entry in the checkout slider and types the IPIN. It then checks the result screen against the
 * balances in the inherited server stub. The static helpers chain: each taps a screen and returns
 * the screen that the tap opened, via Run.next, so payTopUp is just openService, fill, tapCard and
 * enterIpin in that order. Other tests cover form validation, the result screen's copy, share and
 * report actions, a card added during checkout and an expired session.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTest {

    // Makes that card the only saved one
    private static void saveCard(Context context, String pan, String expiry) throws Exception {
        // Resetting the Cards preference to "#" must come before saveCard, so no card from an
        // earlier test stays beside this one.
        TorleviaApp.savePreference("Cards", "#", context);
        // The card is stored as JSON with the keys name, pan, ex and type, and the pan is kept
        // exactly as the caller typed it, spaces included.
        TorleviaApp.saveCard(new JSONObject().put("name", "Amna Osman").put("pan", pan).put("ex", expiry).put("type", "P"), context);
    }

    // Taps the service with that id on Home and returns its form
    static ServiceDetailsActivity openService(Activity home, String id) throws Exception {
        // Only Home's list gives the adapter count, while the ids come from
        // HomeActivity.serviceInfos, so position i in both must be the same service.
        ListView services = home.findViewById(R.id.services);
        // Runs pending main-looper work so the list has its adapter and its child views before
        // they are counted and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (((HomeActivity) home).serviceInfos.get(i).id.equals(id)) {
                // The position and the row id are both passed as i.
                services.performItemClick(services.getChildAt(i), i, i);
                return (ServiceDetailsActivity) Run.next(home);
            }
        }
        // Fails with the id as its message when no listed service has that id, for example a
        // service that Home leaves out of the list.
        throw new AssertionError(id);
    }

    private static CharSequence error(Activity form, int index) {
        // Reads the error of the row's own TextInputLayout, which is null while that row passes
        // validation.
        return ((TextInputLayout) ((ViewGroup) form.findViewById(R.id.fieldsList)).getChildAt(index).findViewById(R.id.nameInputLayout)).getError();
    }

    static EditText row(Activity form, int index) {
        // Rows are the children of fieldsList in field order, so index 0 is the form's first
        // field.
        return ((ViewGroup) form.findViewById(R.id.fieldsList)).getChildAt(index).findViewById(R.id.tv_text);
    }

    // Fills the form's rows in order and goes on to the checkout
    static Activity fill(ServiceDetailsActivity form, String... values) throws Exception {
        // Value i goes into row i, and rows beyond the given values keep their text.
        for (int i = 0; i < values.length; i++) {
            row(form, i).setText(values[i]);
        }
        form.findViewById(R.id.next).performClick();
        // Returns whatever Run.next gives; the validation test expects null here when the form
        // refuses to continue.
        return Run.next(form);
    }

    // Taps the centred card (or the add entry) in the checkout's slider
    static Activity tapCard(Activity checkout) throws Exception {
        RecyclerView slider = checkout.findViewById(R.id.recycler_view_checkout);
        // Idling lets the RecyclerView lay out its children before child 0, the first one laid
        // out, is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        slider.getChildAt(0).performClick();
        return Run.next(checkout);
    }

    // Types the IPIN on the pad, sends the payment and returns the result screen
    static ResultActivity enterIpin(Activity ipin, String digits) throws Exception {
        // The digit keys are looked up among the siblings of the otpGo button.
        ViewGroup pad = (ViewGroup) ipin.findViewById(R.id.otpGo).getParent();
        for (char digit : digits.toCharArray()) {
            // Each key is found by a tag equal to its digit, so typing "1234" taps the views
            // tagged "1", "2", "3" and "4" in turn.
            pad.findViewWithTag(String.valueOf(digit)).performClick();
        }
        ipin.findViewById(R.id.otpGo).performClick();
        // The IPIN screen finishes only after the payment reply arrives, so this polls; a reply
        // that never comes fails the assertion.
        assertTrue(Run.until(ipin::isFinishing));
        return (ResultActivity) Run.next(ipin);
    }

    /**
     * The phone number is fixed, and the amount is the form's second row.
     */
    private static ResultActivity payTopUp(String pan, String expiry, String amount, String ipin) throws Exception {
        Activity home = Run.home();
        saveCard(home, pan, expiry);
        Activity checkout = fill(openService(home, "s-topup"), "0912345678", amount);
        return enterIpin(tapCard(checkout), ipin);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aOneStepPaymentFromHomeDebitsTheCardAndShowsTheReceipt() throws Exception {
        // The balance is keyed by the pan without spaces, while the card is saved with spaces.
        double before = server.balance("6280001234567890");
        ResultActivity result = payTopUp("6280 0012 3456 7890", "28/12", "150", "1234");
        assertEquals(result.getString(R.string.sucess), text(result, R.id.status));
        // With a balance of 1000 before, 850 must remain; the 0.001 delta allows for double
        // rounding.
        assertEquals(before - 150, server.balance("6280001234567890"), 0.001);
        ListView rows = result.findViewById(R.id.list);
        // A successful receipt shows at least three rows.
        assertTrue(rows.getAdapter().getCount() >= 3);
    }

    @Test
    public void aWrongIpinOrAnInsufficientBalanceIsRefused() throws Exception {
        // The first card with IPIN 9999 gives a failed status and the server's IPIN message.
        ResultActivity result = payTopUp("6280 0012 3456 7890", "28/12", "150", "9999");
        assertEquals(result.getString(R.string.fail), text(result, R.id.status));
        assertTrue(shownValues(result).contains("Incorrect IPIN"));

        // The second card, with its own IPIN, is refused for funds, and its balance must stay
        // exactly as it was.
        double before = server.balance("6280009876543210");
        result = payTopUp("6280 0098 7654 3210", "29/06", "150", "4321");
        assertTrue(shownValues(result).contains("Insufficient funds"));
        assertEquals(before, server.balance("6280009876543210"), 0.001);
    }

    private static String shownValues(ResultActivity result) {
        ListView rows = result.findViewById(R.id.list);
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each adapter item is appended through its toString, one per line, so contains can
            // match a message in any row.
            values.append(rows.getAdapter().getItem(i)).append('\n');
        }
        return values.toString();
    }

    @Test
    public void aFieldThatFailsItsRegexOrIsEmptyBlocksTheForm() throws Exception {
        ServiceDetailsActivity form = openService(Run.home(), "s-topup");
        // "12345" fails the phone row's check, so no checkout opens: row 0 shows an error and the
        // highlighted toast appears.
        assertTrue(fill(form, "12345", "150") == null);
        assertNotNull(error(form, 0));
        assertEquals(form.getString(R.string.highlighted), ShadowToast.getTextOfLatestToast());

        // A fresh form is opened, so the first attempt's state can't affect the empty-amount case.
        form = openService(Run.home(), "s-topup");
        // An empty amount puts the error on row 1, the second field.
        assertTrue(fill(form, "0912345678", "") == null);
        assertNotNull(error(form, 1));
    }

    @Test
    public void theResultCopiesARowSharesTheReceiptAndReportsTheTransaction() throws Exception {
        ResultActivity result = payTopUp("6280 0012 3456 7890", "28/12", "150", "1234");
        ListView rows = result.findViewById(R.id.list);
        // The long-click listener is called directly for row 0, and the copied text starts with
        // the service label.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(result.getString(R.string.service)));

        result.findViewById(R.id.share).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent it wraps sits in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(result).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must include the transaction number shown on screen.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(text(result, R.id.number)));

        result.findViewById(R.id.send_report).performClick();
        // The report form is an appcompat AlertDialog, not the android.app kind, so Robolectric's
        // latest dialog is cast to that type.
        androidx.appcompat.app.AlertDialog form = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.label_report)).setText("The top-up never arrived");
        // The dialog's send button reuses the send_report id, so it is looked up on the dialog and
        // not on the activity.
        form.findViewById(R.id.send_report).performClick();
        // The report reply arrives asynchronously, so the test polls until the toast starts with
        // "Your report number".
        assertTrue(Run.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your report number")));
    }

    @Test
    public void aCardAddedInTheCardScreenPaysAtTheCheckout() throws Exception {
        Activity home = Run.home();
        // No card is saved in this test, and the test expects the centred slider entry to open
        // CardDetailsActivity.
        Activity checkout = fill(openService(home, "s-topup"), "0912345678", "20");
        Activity details = tapCard(checkout);
        assertTrue(details instanceof CardDetailsActivity);
        ((EditText) details.findViewById(R.id.name)).setText("Amna Osman");
        ((EditText) details.findViewById(R.id.pan)).setText("6280001234567890");
        ((EditText) details.findViewById(R.id.ex)).setText("28/12");
        details.findViewById(R.id.save).performClick();
        // Saving finishes the card screen at once, without waiting on a request.
        assertTrue(details.isFinishing());

        // The checkout is resumed by hand after the card screen closes, and the tap that follows
        // relies on that resume to offer the new card.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(checkout);
        ResultActivity result = enterIpin(tapCard(checkout), "1234");
        assertEquals(result.getString(R.string.sucess), text(result, R.id.status));
    }

    @Test
    public void anExpiredSessionReturnsToSignIn() throws Exception {
        Activity home = Run.home();
        // LoginDate is stored as a millisecond timestamp, and setting it 900000 ms (15 minutes)
        // back makes the form treat the session as expired.
        TorleviaApp.savePreference("LoginDate", String.valueOf(System.currentTimeMillis() - 900_000), home);
        ServiceDetailsActivity form = openService(home, "s-topup");
        assertTrue(form.isFinishing());
        Intent signIn = shadowOf(form).getNextStartedActivity();
        assertEquals(SigningActivity.class.getName(), signIn.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the sign-in intent so that the screens behind it
        // are dropped.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(form.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
    }
}
