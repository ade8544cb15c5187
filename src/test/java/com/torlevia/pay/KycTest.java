/*
 * Walks the KYC flow from Home's menu. A document type is chosen, each picture is taken through
 * StandInCamera and saved through StandInMediaStore, and the result is submitted, after which the
 * server's stored record is checked. Each type leads through its own capture screens to
 * LastActivity: two sides and a selfie, a passport and a selfie, or a national-number picture and
 * a selfie. Before each test the camera is installed, the media provider registered and camera
 * permission granted; tests that need a refusal deny it themselves.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;


import com.torlevia.pay.kyc.IDBackActivity;
import com.torlevia.pay.kyc.IDFrontActivity;
import com.torlevia.pay.kyc.LastActivity;
import com.torlevia.pay.kyc.MainActivity;
import com.torlevia.pay.kyc.NationalNumberActivity;
import com.torlevia.pay.kyc.PassportActivity;
import com.torlevia.pay.kyc.SelfieActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import stub.Run;
import stub.StandInCamera;
import stub.StandInMediaStore;

@RunWith(RobolectricTestRunner.class)
public class KycTest extends AppTest {
    private static final String USER = "911000777";

    @Before
    public void device() {
        StandInCamera.install();
        // MediaStore's authority is media, so registering the provider under it routes the app's
        // MediaStore calls there.
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // Opens the KYC screen from Home and waits for the types
    private static Activity typeList() throws Exception {
        Activity main = open(USER, R.id.kyc);
        // The type buttons come from the server, so the group is polled until all three are added.
        assertTrue(Run.until(() -> ((RadioGroup) main.findViewById(R.id.radio_group)).getChildCount() == 3));
        return main;
    }

    // Continues from the type list with this type
    private static Activity choose(int type) throws Exception {
        Activity main = typeList();
        // The radio buttons' ids are the type numbers, so 1, 2 and 3 here match the Type the
        // server later records.
        main.findViewById(type).performClick();
        main.findViewById(R.id.continues).performClick();
        return Run.next(main);
    }

    // Takes the picture on a capture screen once the camera is bound; returns when it is shown
    private static void capture(Activity screen) throws Exception {
        View capture = screen.findViewById(R.id.capture);
        // The capture button gets its listener only once the camera is bound, so an earlier click
        // would do nothing.
        assertTrue(Run.until(capture::hasOnClickListeners));
        capture.performClick();
        // Save gets its listener once the picture has been taken and shown.
        assertTrue(Run.until(screen.findViewById(R.id.save)::hasOnClickListeners));
        assertNotNull(shown(screen));
    }

    private static Bitmap shown(Activity screen) {
        // The captured picture must be a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.capturedImage)).getDrawable()).getBitmap();
    }

    private static Activity keep(Activity screen) throws Exception {
        capture(screen);
        screen.findViewById(R.id.save).performClick();
        return Run.next(screen);
    }

    // Submits on the last screen and returns what the server keeps for the user
    private JSONObject submit(Activity last) throws Exception {
        assertTrue(last instanceof LastActivity);
        last.findViewById(R.id.submit).performClick();
        // Submission finishes the screen once the server has answered, and Home is started next.
        assertTrue(Run.until(last::isFinishing));
        assertEquals(HomeActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        // The server keys the record by the phone number with its country prefix.
        return server.kyc("+249" + USER);
    }

    @Test
    public void anIdCardsTwoSidesAndASelfieAreSubmitted() throws Exception {
        Activity front = choose(1);
        assertTrue(front instanceof IDFrontActivity);
        Activity back = keep(front);
        assertTrue(back instanceof IDBackActivity);
        Activity selfie = keep(back);
        assertTrue(selfie instanceof SelfieActivity);
        Activity last = keep(selfie);
        // Two card pictures mean the second image is shown on the last screen.
        assertEquals(View.VISIBLE, last.findViewById(R.id.imageTwo).getVisibility());
        JSONObject kyc = submit(last);
        assertEquals(1, kyc.getInt("Type"));
        // Both sides come from the same camera, and their encoded pictures are expected to be of
        // equal length.
        assertEquals(kyc.getString("ImageOne").length(), kyc.getString("ImageTwo").length());
        // the selfie comes from the front camera, the sides from the back one
        assertNotEquals(kyc.getString("ImageOne"), kyc.getString("Selfie"));
    }

    @Test
    public void aPassportAndASelfieAreSubmitted() throws Exception {
        Activity passport = choose(2);
        assertTrue(passport instanceof PassportActivity);
        Activity last = keep(keep(passport));
        // A passport has one document picture, so the second image is hidden and no ImageTwo is
        // sent.
        assertEquals(View.GONE, last.findViewById(R.id.imageTwo).getVisibility());
        JSONObject kyc = submit(last);
        assertEquals(2, kyc.getInt("Type"));
        assertFalse(kyc.has("ImageTwo"));
    }

    @Test
    public void aNationalNumberAndASelfieAreSubmitted() throws Exception {
        Activity national = choose(3);
        assertTrue(national instanceof NationalNumberActivity);
        // The two keeps take the national-number picture and then the selfie.
        assertEquals(3, submit(keep(keep(national))).getInt("Type"));
    }

    @Test
    public void aNationalNumberPictureTurnsAQuarterWhenRotated() throws Exception {
        Activity national = choose(3);
        capture(national);
        national.findViewById(R.id.rotate).performClick();
        Bitmap shown = shown(national);
        // A quarter turn swaps the sides, giving 480 wide by 640 high.
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
    }

    // Refuses the camera that the screen asks for; the screen's resuming does not ask again
    private static void refuse(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The denial is delivered as the system would deliver it, with the screen's own request
        // code and permissions.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // The same request object shows that resuming made no new request, so each screen asks
        // only once.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void withoutTheCameraNoPictureIsTakenAndTheCameraIsAskedForOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity front = choose(1);
        refuse(front);
        assertEquals(front.getString(R.string.access_camera), ShadowToast.getTextOfLatestToast());
        // Once refused, the screen shows a toast and leaves the capture button without a listener.
        assertFalse(front.findViewById(R.id.capture).hasOnClickListeners());
        // The passport screen makes its own request, so it is refused separately.
        refuse(choose(2));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity passport = choose(2);
        capture(passport);
        // Revoking after the passport picture makes the next screen, the selfie, ask again and be
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        passport.findViewById(R.id.save).performClick();
        refuse(Run.next(passport));
    }

    @Test
    public void cancelDeletesThePictureTaken() throws Exception {
        Activity front = choose(1);
        capture(front);
        // Capturing writes one JPEG under external storage, and cancel removes it.
        assertEquals(1, pictures());
        front.findViewById(R.id.cancel).performClick();
        assertEquals(0, pictures());
        assertEquals(View.VISIBLE, front.findViewById(R.id.capture).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.save).getVisibility());
    }

    private static long pictures() throws Exception {
        // Files.walk holds directories open, so the stream is closed by try-with-resources.
        try (Stream<java.nio.file.Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            return files.filter(path -> path.toString().endsWith(".jpg")).count();
        }
    }

    @Test
    public void continuingWithNoTypeChosenIsRefused() throws Exception {
        Activity main = typeList();
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.continues).performClick();
        // With no type chosen, no screen starts and exactly one new toast is shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void typesTheServerWillNotGiveShowTheError() throws Exception {
        // no one is signed in, so the KYC server refuses the call
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the call refused, the screen finishes, sends the user to sign in, shows the
        // connection error and lists no types.
        assertTrue(Run.until(main::isFinishing));
        assertEquals(SigningActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.err_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RadioGroup) main.findViewById(R.id.radio_group)).getChildCount());
    }
}
