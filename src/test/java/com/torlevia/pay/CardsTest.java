/*
 * Drives the saved-cards screen, opened from Home's menu, as a user would. Cards are added, edited
 * and deleted through their form, which finishes itself on each save and delete; the tests then
 * resume the cards screen by hand before reading its list. A virtual card is issued in two steps,
 * and its code is read from the last text message the server recorded for the phone. The issued
 * card then pays a top-up through PaymentTest's helpers.
 */
package com.torlevia.pay;

import static com.torlevia.pay.PaymentTest.enterIpin;
import static com.torlevia.pay.PaymentTest.fill;
import static com.torlevia.pay.PaymentTest.openService;
import static com.torlevia.pay.PaymentTest.tapCard;
import static com.torlevia.pay.PaymentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class CardsTest extends AppTest {

    private static CardsActivity openCards() throws Exception {
        return (CardsActivity) open("912345678", R.id.cards);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Saves the card screen's form, then comes back to the cards list as the user does
    private static void saveAndReturn(Activity details, int button, CardsActivity cards) {
        details.findViewById(button).performClick();
        // The form must close itself; Robolectric does not resume the earlier screen on its own,
        // so the cards screen is resumed by hand before its list is checked.
        assertTrue(details.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(cards);
    }

    private static void clickRow(ListView list) {
        // Running the main looper's pending work lays the list out; without it getChildAt(0) has
        // no row view to click.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private static cards.CardData listed(CardsActivity cards, int position) {
        // The adapter holds CardData items, so rows are checked by their fields rather than by
        // view text.
        return (cards.CardData) ((ListView) cards.findViewById(R.id.cards)).getAdapter().getItem(position);
    }

    @Test
    public void addEditAndRemoveASavedCard() throws Exception {
        CardsActivity cards = openCards();
        cards.findViewById(R.id.addcard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity details = Run.next(cards);
        type(details, R.id.name, "Salary card");
        type(details, R.id.pan, "6280009876543210");
        type(details, R.id.ex, "29/06");
        saveAndReturn(details, R.id.save, cards);
        ListView list = cards.findViewById(R.id.cards);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Salary card", listed(cards, 0).name);

        clickRow(list);
        details = Run.next(cards);
        // The stored number comes back grouped in blocks of four when the card is opened again.
        assertEquals("6280 0098 7654 3210", ((EditText) details.findViewById(R.id.pan)).getText().toString());
        type(details, R.id.name, "Old salary card");
        // Saving an opened card changes it in place: the count stays at one and only the name is
        // new.
        saveAndReturn(details, R.id.save, cards);
        list = cards.findViewById(R.id.cards);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Old salary card", listed(cards, 0).name);

        clickRow(list);
        // Delete on the opened card's form also closes it and leaves the list empty.
        saveAndReturn(Run.next(cards), R.id.delete, cards);
        assertEquals(0, ((ListView) cards.findViewById(R.id.cards)).getAdapter().getCount());
    }

    // Asks for a virtual card for the signed-in phone and waits for the code step
    private static String stepOne(CardsActivity cards) throws Exception {
        type(cards, R.id.phone, "912345678");
        cards.findViewById(R.id.vcardStepOne).performClick();
        // Step two's button becoming visible signals that the request went through; the code is
        // then taken from the last text the server sent to the phone in international form.
        assertTrue(Run.until(() -> cards.findViewById(R.id.vcardStepTwo).getVisibility() == View.VISIBLE));
        return server.lastText("+249912345678");
    }

    private static void stepTwo(CardsActivity cards, String code, String pin, String confirm) {
        type(cards, R.id.cardotp, code);
        type(cards, R.id.cardpin, pin);
        type(cards, R.id.cardpinc, confirm);
        cards.findViewById(R.id.vcardStepTwo).performClick();
    }

    @Test
    public void issueAVirtualCardThenPayWithIt() throws Exception {
        CardsActivity cards = openCards();
        // the PIN typed in Arabic-Indic digits
        stepTwo(cards, stepOne(cards), "٢٤٦٨", "٢٤٦٨");
        // The list fills only once the server has issued the card, so it is polled.
        assertTrue(Run.until(() -> ((ListView) cards.findViewById(R.id.cards)).getAdapter().getCount() == 1));
        assertEquals("V", listed(cards, 0).type);
        // After issuing, the form is back at step one.
        assertEquals(View.VISIBLE, cards.findViewById(R.id.vcardStepOne).getVisibility());

        Activity checkout = fill(openService(Run.home(), "s-topup"), "0912345678", "120");
        // The PIN is typed here in Western digits, so the Arabic-Indic digits given at issue must
        // count as the same PIN.
        ResultActivity result = enterIpin(tapCard(checkout), "2468");
        assertEquals(result.getString(R.string.sucess), text(result, R.id.status));
    }

    @Test
    public void stepTwoRefusesAShortOrUnconfirmedPinBeforeAnyRequestAndAWrongCodeAtTheServer() throws Exception {
        CardsActivity cards = openCards();
        String code = stepOne(cards);
        stepTwo(cards, code, "246", "246");
        // A three-digit PIN is flagged on its own field, and a mismatched confirmation on the
        // confirmation field.
        assertNotNull(((TextInputLayout) cards.findViewById(R.id.pinInputLayout)).getError());
        stepTwo(cards, code, "2468", "2469");
        assertNotNull(((TextInputLayout) cards.findViewById(R.id.pincInputLayout)).getError());
        // The last text is still the first code, so neither refused attempt caused a new message.
        assertEquals(code, server.lastText("+249912345678"));

        // Clearing toasts first means the wait below sees only a toast raised by this attempt.
        ShadowToast.reset();
        stepTwo(cards, code + "1", "2468", "2468");
        assertTrue(Run.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the list empty.
        assertEquals(0, ((ListView) cards.findViewById(R.id.cards)).getAdapter().getCount());
    }
}
