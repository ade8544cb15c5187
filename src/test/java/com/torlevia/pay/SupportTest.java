/*
 * Robolectric tests of the support screens, each opened for the same phone number through
 * AppTest's open with a menu id. The tests cover the FAQ list and its search, the suggestion and
 * problem form with its checks, and the contact page's items. The helpers count, listed, send and
 * tap drive the views directly and read back adapters, toasts and started intents. Loading is
 * asynchronous, so the tests wait on Run.until and idle the main looper before they read rows.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.Run;
import tabs.FirstTabFragment;
import tabs.SecondTabFragment;

@RunWith(RobolectricTestRunner.class)
public class SupportTest extends AppTest {


    /**
     * Returns -1 while no adapter is set, so a wait for a real count, even 0, cannot pass before
     * the list has been given its data.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void theFaqLoadsItsActiveQuestionsAndTheSearchNarrowsThem() throws Exception {
        Activity faq = open("911000777", R.id.faq);
        RecyclerView questions = faq.findViewById(R.id.faqs);
        // Three questions must arrive before anything is tapped, because the list fills
        // asynchronously after the screen opens.
        assertTrue(Run.until(() -> count(questions) == 3));
        // Idling lets the RecyclerView lay out its rows, which getChildAt(0) needs.
        shadowOf(Looper.getMainLooper()).idle();
        // The search field is the action view of the toolbar menu's search item, not a view in the
        // layout.
        SearchView search = (SearchView) ((Toolbar) faq.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // an opened answer does not stay open on the row that the search puts in its place
        questions.getChildAt(0).findViewById(R.id.question).performClick();
        // Expanding the first answer sets up the state that the filtered row must not inherit.
        assertEquals(View.VISIBLE, questions.getChildAt(0).findViewById(R.id.answer).getVisibility());
        // The adapter's count drops to 1 at once, but the child views are rebuilt later, which is
        // why the next wait is on the child count.
        search.setQuery("ipin", false);
        assertEquals(1, count(questions));
        assertTrue(Run.until(() -> questions.getChildCount() == 1));
        assertEquals(View.GONE, questions.getChildAt(0).findViewById(R.id.answer).getVisibility());
    }

    // Fills the send dialog's form and sends it
    private static void send(Activity screen, int type, String description, String screenName) {
        screen.findViewById(R.id.send).performClick();
        // The form is taken as the latest dialog shown, so it must be opened by the click just
        // before.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog finish building its views before the spinner is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) form.findViewById(R.id.type)).setSelection(type);
        // Idling after the selection lets any listener the spinner posts run before the text
        // fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.description)).setText(description);
        ((EditText) form.findViewById(R.id.screen_problem)).setText(screenName);
        // Either the form is refused with a toast and stays open, or it is sent; the tests below
        // check both outcomes.
        form.findViewById(R.id.send_report).performClick();
    }

    /**
     * ViewPager2 creates a tab's fragment only when its page is shown, so -1 means that tab has no
     * view yet rather than an empty list.
     */
    private static int listed(FragmentActivity screen, Class<? extends Fragment> tab) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                // The fragment's root view is itself the list, hence the cast.
                return count((RecyclerView) fragment.getView());
            }
        }
        return -1;
    }

    @Test
    public void aSentSuggestionAndProblemAreEachListedInTheirTab() throws Exception {
        // The cast is needed for the fragment manager that listed searches.
        FragmentActivity screen = (FragmentActivity) open("911000777", R.id.problems);
        send(screen, 1, "Add a dark theme", "");
        // Waits for the thank-you toast that marks the suggestion as accepted.
        assertTrue(Run.until(() -> "Thank you, we received it".equals(ShadowToast.getTextOfLatestToast())));
        // Clears the toast so the second wait cannot pass on the first send's toast.
        ShadowToast.reset();
        send(screen, 2, "The receipt does not open", "History");
        // The message shows the actual latest toast if the wait fails.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), Run.until(() -> "Thank you, we received it".equals(ShadowToast.getTextOfLatestToast())));
        // Type 1, the suggestion, is expected in the first tab.
        assertTrue(Run.until(() -> listed(screen, FirstTabFragment.class) == 1));
        ((androidx.viewpager2.widget.ViewPager2) screen.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Moving to page 1 without animation creates the second tab, where the type 2 problem is
        // expected.
        assertTrue(Run.until(() -> listed(screen, SecondTabFragment.class) == 1));
    }

    @Test
    public void aFormWithoutATypeADescriptionOrTheOtherAppsDetailsIsRefusedBeforeAnyRequest() throws Exception {
        Activity screen = open("911000777", R.id.problems);
        // Type index 0 is the spinner's unset choice and is refused with the select_type toast.
        send(screen, 0, "Something", "");
        assertEquals(screen.getString(R.string.select_type), ShadowToast.getTextOfLatestToast());
        // Dismissing that form makes the next send open a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        send(screen, 1, "", "");
        assertEquals(screen.getString(R.string.write_description), ShadowToast.getTextOfLatestToast());
        // A refused form stays open so the user can correct it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The still-open form is reused, and its description is still empty from the previous
        // send.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.type)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) form.findViewById(R.id.for_other_app)).setChecked(true);
        ((EditText) form.findViewById(R.id.screen_problem)).setText("History");
        form.findViewById(R.id.send_report).performClick();
        // The expected refusal is the app-version one, even though the description is also empty.
        assertEquals(screen.getString(R.string.write_app_version), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
    }

    // Taps the contact page's item that shows this text and returns what it opened
    private static Intent tap(Activity contact, String text) {
        // findViewsWithText matches views whose text contains the string; only the first match is
        // used.
        ArrayList<View> found = new ArrayList<>();
        contact.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // The label is usually inside a clickable row, so the loop climbs parents until it reaches
        // the view that has the click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reports only what it
        // started itself.
        return shadowOf(contact).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "night") // the page asks for night mode; in it already, it opens without being recreated
    public void theContactItemsOpenWhatsAppMessengerTheWebsiteAndACall() throws Exception {
        Activity contact = open("911000777", R.id.contact);
        // The two messaging items are checked by the package their intents target.
        assertEquals("com.whatsapp", tap(contact, "WhatsApp").getPackage());
        assertEquals("com.facebook.orca", tap(contact, "Messenger").getPackage());
        // The phone item opens a tel: URI with the number.
        assertEquals("tel:5555", tap(contact, "5555").getDataString());
        Intent website = tap(contact, "Privacy policy");
        assertEquals("http://payments.example/privacypolicy.html", website.getDataString());
    }
}
