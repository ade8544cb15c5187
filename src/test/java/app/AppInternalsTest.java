/*
 * Checks four internal helpers under Robolectric, with the test application as the shared context.
 * The first test checks a background executor that must run tasks one at a time and in submission
 * order, even over a four-thread pool. The others cover the package-info helper reading the app's
 * own package, a corner path renderer that turns a relative corner size into a radius, and the
 * platform detector.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.os.Process;

import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.graphics.PathRenderer;
import app.pkg.PackageInfoHelper;
import app.pkg.PackageInfoHelperProvider;
import app.platform.PlatformDetector;
import app.threading.MainThreadExecutors;

@RunWith(RobolectricTestRunner.class)
public class AppInternalsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void backgroundTasksRunOneAtATimeInOrder() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        MainThreadExecutors executors = new MainThreadExecutors(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        // One-element arrays let the lambdas change these values, and both are changed only under
        // the lock on running, so a task starting while another runs is seen.
        int[] running = {0};
        boolean[] overlapped = {false};
        CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            int n = i;
            executors.executeOnBackground(() -> {
                synchronized (running) {
                    // A task that starts while another is still between these two blocks sets
                    // overlapped, and the two-millisecond sleep keeps that window open.
                    overlapped[0] |= ++running[0] > 1;
                }
                order.add(n);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                synchronized (running) {
                    running[0]--;
                }
                done.countDown();
            });
        }
        // The latch counts once per task, so all twenty must finish within five seconds before the
        // order is read.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
        assertFalse(overlapped[0]);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) order.get(i));
        }
    }

    @Test
    public void thePackageHelperReadsTheAppsOwnPackage() throws Exception {
        PackageInfoHelper helper = PackageInfoHelperProvider.getHelper(context);
        // A second call for the same context is expected to give an equal helper.
        assertEquals(helper, PackageInfoHelperProvider.getHelper(context));
        assertEquals("com.torlevia.pay", helper.getPackageInfo("com.torlevia.pay", 0).packageName);
        assertEquals("com.torlevia.pay", helper.getApplicationInfo("com.torlevia.pay", 0).packageName);
        assertTrue(helper.isPackageOfUid(Process.myUid(), "com.torlevia.pay"));
        // A uid matches only its own package; another name with the same uid is refused.
        assertFalse(helper.isPackageOfUid(Process.myUid(), "com.example.other"));
    }

    @Test
    public void aCornerPathTakesItsRadiusFromTheBounds() {
        float[] radius = new float[1];
        PathRenderer renderer = new PathRenderer() {
            @Override
            public void buildPath(ShapePath path, float angle, float interpolation, float size) {
                radius[0] = size;
            }
        };
        ShapePath path = new ShapePath();
        // RelativeCornerSize takes a fraction of the shorter side of the bounds, so 0.25 of
        // min(40, 20) is 5, the size that buildPath must receive.
        renderer.buildPathInBounds(path, 90, 0.5f, new RectF(0, 0, 40, 20), new RelativeCornerSize(0.25f));
        assertEquals(5f, radius[0], 0.001f);
    }

    @Test
    public void thePlatformDetectorSeesTheMainLooperButNoEventBus() {
        assertTrue(PlatformDetector.isMainLooperAvailable());
        // Here a main looper is reported, yet createPlatform is expected to give null.
        assertNull(PlatformDetector.createPlatform());
    }
}
