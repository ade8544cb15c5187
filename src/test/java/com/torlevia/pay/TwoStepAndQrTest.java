/*
 * Robolectric tests of two-step and QR payments, built on the PaymentTest helpers and the AppTest
 * stub server. They cover an inquiry service paid through confirm and a prefilled continue form, a
 * saved input chosen for a field, and a contact suggestion from a registered contacts provider.
 * They also cover a QR code made from a filled form, shared, then scanned back into a filled form
 * that leads to checkout. The rest check that a refused camera is not asked for again and that
 * foreign QR text is rejected. HomeActivity's static contacts list is cleared before each test.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.torlevia.pay.PaymentTest.enterIpin;
import static com.torlevia.pay.PaymentTest.openService;
import static com.torlevia.pay.PaymentTest.row;
import static com.torlevia.pay.PaymentTest.tapCard;
import static com.torlevia.pay.PaymentTest.text;

import stub.Run;

@RunWith(RobolectricTestRunner.class)
public class TwoStepAndQrTest extends AppTest {

    @Before
    public void noContactsYet() {
        // The list is static and would otherwise carry one test's contacts into the next.
        HomeActivity.contacts = null;
    }

    /**
     * Picks the saved card on checkout, enters the PIN and returns the result screen.
     */
    private static ResultActivity payWithCard(Activity checkout, String ipin) throws Exception {
        return enterIpin(tapCard(checkout), ipin);
    }

    @Test
    public void anInquiryServiceIsPaidThroughConfirmAndTheContinueForm() throws Exception {
        Activity home = Run.home();
        TorleviaApp.saveCard(new JSONObject().put("name", "Amna").put("pan", "6280 0012 3456 7890").put("ex", "28/12").put("type", "P"), home);
        ServiceDetailsActivity form = openService(home, "s-elec");
        // The first row of the s-elec form takes the account number for the inquiry.
        row(form, 0).setText("11223344556");
        form.findViewById(R.id.next).performClick();
        // This first payment is the inquiry, and its result offers confirm.
        ResultActivity inquiry = payWithCard(Run.next(form), "1234");
        assertEquals(View.VISIBLE, inquiry.findViewById(R.id.confirm).getVisibility());
        // The balance is read after the inquiry so that only the final payment is measured.
        double before = server.balance("6280001234567890");

        inquiry.findViewById(R.id.confirm).performClick();
        Activity continueForm = Run.next(inquiry);
        assertTrue(continueForm instanceof ServiceDetailsContinueActivity);
        // The continue form arrives with the amount the inquiry returned.
        assertEquals("275.5", row(continueForm, 0).getText().toString());
        continueForm.findViewById(R.id.next).performClick();
        // Sending is asynchronous, so the test waits until a screen is started.
        assertTrue(Run.until(() -> shadowOf(continueForm).peekNextStartedActivity() != null));
        ResultActivity paid = (ResultActivity) Run.next(continueForm);
        assertEquals(paid.getString(R.string.sucess), text(paid, R.id.status));
        // The continue payment deducts exactly the inquired 275.5.
        assertEquals(before - 275.5, server.balance("6280001234567890"), 0.001);
    }

    @Test
    public void aSavedInputFillsAField() throws Exception {
        Activity home = Run.home();
        TorleviaApp.saveInput(new JSONObject().put("title", "My phone").put("value", "0912345678"), "in-1", home);
        ServiceDetailsActivity form = openService(home, "s-topup");
        View row = ((ViewGroup) form.findViewById(R.id.fieldsList)).getChildAt(0);
        // The myinputs button shows because the current user has a saved input.
        assertEquals(View.VISIBLE, row.findViewById(R.id.myinputs).getVisibility());
        row.findViewById(R.id.myinputs).performClick();
        androidx.appcompat.app.AlertDialog choices = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(0);
        // Spaces are removed because the field may format the number it receives.
        assertEquals("0912345678", row(form, 0).getText().toString().replace(" ", ""));
    }

    // The phone's contacts, as its contacts provider gives them
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts URI gives one contact marked as having a phone; any other URI, such as
            // the phone lookup, gives one number.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[]{"1", "Huda", 1});
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            phones.addRow(new Object[]{"+249 991-234-567"});
            return phones;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactSuggestionFillsAPhoneField() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // READ_CONTACTS must be granted, or the app would not query contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering under the contacts authority routes the resolver's contact queries to the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // This service's first field is the phone field that takes contact suggestions.
        ServiceDetailsActivity form = openService(Run.home(), "140ad309-7e7d-4c3e-a9f3-e93af17b2e6a");
        AutoCompleteTextView phone = (AutoCompleteTextView) row(form, 0);
        phone.requestFocus();
        phone.setText("099");
        shadowOf(Looper.getMainLooper()).idle();
        phone.showDropDown();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        // The picked number is stored as 0991234567: the international prefix becomes 0 and the
        // separators are dropped.
        assertEquals("0991234567", phone.getText().toString().replace(" ", ""));
    }

    /**
     * Decodes the PNG, reads its pixels into a luminance source and returns the text of the QR
     * code the ZXing reader finds.
     */
    private static String scanText(byte[] png) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void aQrMadeForAServiceScansBackIntoTheFilledFormWithItsSender() throws Exception {
        Activity home = Run.home();
        ServiceDetailsActivity form = openService(home, "s-shop");
        row(form, 0).setText("12345678");
        row(form, 1).setText("12345678");
        row(form, 2).setText("40");
        row(form, 3).setText("1234");
        // Tapping the QR frame builds the code from the filled rows and starts QrActivity with the
        // PNG bytes.
        form.findViewById(R.id.qrframeLayout).performClick();
        assertTrue(Run.until(() -> shadowOf(form).peekNextStartedActivity() != null));
        QrActivity qr = (QrActivity) Run.next(form);
        byte[] png = qr.getIntent().getByteArrayExtra("image");

        qr.findViewById(R.id.shareqr).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(qr).getNextStartedActivity().getAction());
        // Sharing writes the same bytes to images/qr.png in the cache directory before the chooser
        // opens.
        assertEquals(png.length, new File(qr.getCacheDir(), "images/qr.png").length());

        // The scanner is fed the decoded text directly through handleResult, so no camera is
        // involved.
        qr_scanActivity scanner = Robolectric.buildActivity(qr_scanActivity.class).setup().get();
        scanner.handleResult(new Result(scanText(png), null, null, BarcodeFormat.QR_CODE));
        Activity filled = Run.next(scanner);
        assertTrue(filled instanceof ServiceDetailsActivity);
        assertEquals(View.VISIBLE, filled.findViewById(R.id.qrinfos).getVisibility());
        // The sender's phone and name travel in the code and are shown above the form.
        assertEquals("+249912345678", text(filled, R.id.qrphone));
        assertEquals("Amna Osman", text(filled, R.id.qrusername));
        // the merchant's account comes with the code, so it has no confirm row
        assertEquals("12345678", row(filled, 0).getText().toString());
        // The amount from the code fills the next row and is disabled so it cannot be changed.
        assertEquals("40", row(filled, 1).getText().toString());
        assertFalse(row(filled, 1).isEnabled());
        filled.findViewById(R.id.next).performClick();
        assertTrue(Run.next(filled) instanceof CheckOutActivity);
    }

    @Test
    public void aRefusedCameraIsNotAskedForAgainWhenTheScannerResumes() throws Exception {
        ActivityController<qr_scanActivity> controller = Robolectric.buildActivity(qr_scanActivity.class).setup();
        // Setting up the scanner requests the camera once; that request is kept for comparison.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // The same request object means resuming after a denial did not ask again.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void aQrTextThatIsNotTheAppsIsRefused() throws Exception {
        Run.home();
        qr_scanActivity scanner = Robolectric.buildActivity(qr_scanActivity.class).setup().get();
        // Text that is not a payment code of this app is refused with the invalid_qr toast.
        scanner.handleResult(new Result("https://example.org/not-a-payment", null, null, BarcodeFormat.QR_CODE));
        assertEquals(scanner.getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(scanner).getNextStartedActivity();
        // Either nothing is started or only an intent with no component, so no app screen opens.
        assertTrue(next == null || next.getComponent() == null);
    }
}
