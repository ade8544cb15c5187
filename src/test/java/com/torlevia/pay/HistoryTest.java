/*
 * Exercises the payment history, reports raised from its rows, the push that answers a report, and
 * the spending summary. Each test works with one seeded user whose payments the server already
 * holds. The history list arrives ten rows at a time, and each loadHistory call fetches the next
 * page. Tests poll with Run.until, since loads finish off the main thread. A reported row gets a
 * ticket number from a toast, and the server answers it. A push built by reflection then goes
 * through the app's OneSignal extension, whose notification must open the reports screen.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.torlevia.pay.utils.OneSignalServiceClass;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;
import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {
    // a seeded user with twelve payments in November 2026, 10 to 120 by tens, three services in turn
    private static final String USER = "911000777";


    /**
     * Counts the adapter's items rather than laid-out children, so rows not yet on screen count
     * too.
     */
    private static int rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.transList)).getAdapter().getItemCount();
    }

    // How many different transactions the list shows, if all of them are of that service
    private static long shown(HistoryActivity history, String serviceId) {
        // The rows are copied first, so both streams read one snapshot while a load may still
        // change the list.
        java.util.List<history.Transaction> rows = new java.util.ArrayList<>(history.transactions);
        boolean same = rows.stream().allMatch(t -> t.serviceId.equals(serviceId));
        // Any row of another service gives -1, so a poll keeps waiting until the filter is
        // applied; rows sharing a transaction number count once.
        return same ? rows.stream().map(t -> t.transNum).distinct().count() : -1;
    }

    // Picks a date in the date field's picker, as the user does
    private static void pickDate(Activity screen, int field, int year, int month, int day) {
        screen.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 11 is passed as 10.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void historyPagesInAsTheListIsPulledAndItsFiltersNarrowIt() throws Exception {
        HistoryActivity history = (HistoryActivity) open(USER, R.id.history);
        // The first page holds ten of the twelve payments, and the next load brings the other two.
        assertTrue(Run.until(() -> rows(history) == 10));
        history.loadHistory();
        assertTrue(Run.until(() -> rows(history) == 12));

        Spinner services = history.findViewById(R.id.spinner);
        // Index 0 is skipped, and the loop walks on until an entry's label starts with the Arabic
        // prefix.
        int electricity = 1;
        while (!String.valueOf(services.getAdapter().getItem(electricity)).startsWith("الكهرباء ")) {
            electricity++;
        }
        // Twelve payments spread over three services in turn leave four of each.
        services.setSelection(electricity);
        // the electricity payments only (a second load of the same page may list them twice; see the notes)
        assertTrue(Run.until(() -> shown(history, "s-elec") == 4));

        pickDate(history, R.id.from, 2026, 11, 10);
        // With a from-date set, only two of the four remain.
        assertTrue(Run.until(() -> shown(history, "s-elec") == 2));
    }

    @Test
    public void aRowOpensItsResultAndAnEmptyPageSaysSo() throws Exception {
        HistoryActivity history = (HistoryActivity) open(USER, R.id.history);
        assertTrue(Run.until(() -> rows(history) == 10));
        RecyclerView list = history.findViewById(R.id.transList);
        // Tapping the first row hands its stored response to ResultActivity as the response extra.
        list.getChildAt(0).performClick();
        Activity result = Run.next(history);
        assertTrue(result instanceof ResultActivity);
        assertTrue(result.getIntent().getStringExtra("response").contains("200012"));

        history.loadHistory();
        assertTrue(Run.until(() -> rows(history) == 12));
        ShadowToast.reset();
        // After both pages, one more load has nothing to add and shows a toast instead of rows.
        history.loadHistory();
        assertTrue(Run.until(() -> "no more data ^_^".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aReportedRowIsListedAsATicketAndItsAnswerReachesTheUserByNotification() throws Exception {
        HistoryActivity history = (HistoryActivity) open(USER, R.id.history);
        assertTrue(Run.until(() -> rows(history) == 10));
        // onItemAction(0) opens the report form for the first row directly, with no gesture on the
        // row.
        history.onItemAction(0);
        androidx.appcompat.app.AlertDialog form = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.label_report)).setText("Charged twice");
        form.findViewById(R.id.send_report).performClick();
        assertTrue(Run.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your report number")));
        // The ticket number is whatever digits the toast carries, with every other character
        // removed.
        String number = ShadowToast.getTextOfLatestToast().replaceAll("\\D", "");
        // The server records a reply to that ticket, so the reports screen has an answer to show.
        server.answerTicket("+249911000777", number, "Refunded to your card", true);

        Notification posted = push(new JSONObject().put("alert", "Your report was answered").put("title", "Report")
                .put("custom", new JSONObject().put("i", "n-1").put("a", new JSONObject().put("report_number", number)).toString()));
        // The tap intent is read from the notification's PendingIntent and used to start the
        // reports screen directly.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();

        HistoryReportsActivity reports = Robolectric.buildActivity(HistoryReportsActivity.class, tapped).setup().get();
        assertTrue(Run.until(() -> rows(reports) > 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is expected to clear the static reportNumber once it has used it for the
        // notified row.
        assertNull("the notified report was highlighted", HistoryReportsActivity.reportNumber);
        ((RecyclerView) reports.findViewById(R.id.transList)).getChildAt(0).performClick();
        // The first row's dialog must show the server's reply.
        TextView reply = ShadowDialog.getLatestDialog().findViewById(R.id.report_response);
        assertEquals("Refunded to your card", reply.getText().toString());
    }

    // OneSignal hands the push to the app's extension, which posts its own notification in place of OneSignal's
    private static Notification push(JSONObject payload) throws Exception {
        // OSNotification's JSON constructor is not public, so it is reached by reflection.
        Constructor<OSNotification> notification = OSNotification.class.getDeclaredConstructor(JSONObject.class);
        notification.setAccessible(true);
        // The first declared constructor is taken and called with a null controller and the
        // notification.
        Constructor<?> event = OSNotificationReceivedEvent.class.getDeclaredConstructors()[0];
        event.setAccessible(true);
        // no OneSignal controller here: the thread that completing the event starts stops at it, and says so
        OSNotificationReceivedEvent received = (OSNotificationReceivedEvent) event.newInstance(null, notification.newInstance(payload));
        Context app = RuntimeEnvironment.getApplication();
        new OneSignalServiceClass().remoteNotificationReceived(app, received);
        Field complete = OSNotificationReceivedEvent.class.getDeclaredField("isComplete");
        complete.setAccessible(true);
        // The extension must complete the event itself; the private isComplete flag is read to
        // confirm it.
        assertTrue("the event is completed", complete.getBoolean(received));
        // The app's own notification is expected under id 1, and its tap intent must be immutable.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        return posted;
    }

    @Test
    public void aPushThatNamesNoReportIsShownToo() throws Exception {
        // With no a object naming a report, the push still becomes a notification carrying its
        // title.
        Notification posted = push(new JSONObject().put("alert", "New offers this week").put("title", "Offers").put("custom", new JSONObject().put("i", "n-2").toString()));
        assertEquals("Offers", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSummarySlicesAreThePaymentsOfEachService() throws Exception {
        Activity summary = open(USER, R.id.summary);
        // The from and to dates span the whole month of payments, so all twelve are included.
        pickDate(summary, R.id.from, 2026, 11, 1);
        pickDate(summary, R.id.to, 2026, 11, 30);
        PieChartView chart = summary.findViewById(R.id.chart);
        assertTrue(Run.until(() -> chart.getPieChartData().getValues().size() == 3));
        float total = 0;
        for (SliceValue slice : chart.getPieChartData().getValues()) {
            total += slice.getValue();
        }
        // The slices add up to every payment: 10 + 20 + ... + 120 is 12 × 130 / 2 = 780.
        assertEquals(780, total, 0.01);
        String labels = String.valueOf(chart.getPieChartData().getValues().get(0).getLabelAsChars());
        // Slice order is not fixed, so the first label is checked only against the three service
        // names.
        assertTrue(labels, labels.startsWith("Mobile top-up") || labels.startsWith("Electricity") || labels.startsWith("Shop payment"));
    }
}
