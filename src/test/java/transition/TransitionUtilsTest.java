/*
 * Checks that TransitionUtils.createViewSnapshot returns an ImageView placed in the scene root
 * where the view appears, sized like the view and holding a bitmap of its pixels. NATIVE graphics
 * mode makes Robolectric draw real pixels, so the colour can be read back from the bitmap.
 */
package transition;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransitionUtilsTest {

    @Test
    public void aSnapshotCopiesTheViewWhereItShowsInTheSceneRoot() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout sceneRoot = new FrameLayout(activity);
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        parent.addView(view, new FrameLayout.LayoutParams(40, 20));
        sceneRoot.addView(parent, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(sceneRoot);
        // Measuring and laying out by hand gives the views their sizes at once, without waiting
        // for a layout pass.
        sceneRoot.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        sceneRoot.layout(0, 0, 200, 200);
        // The parent moves 30 right and 10 down after layout. The view sits at 0,0 inside the
        // parent, so it shows at (30, 10) in the scene root, and the copy must be placed there.
        parent.offsetLeftAndRight(30);
        parent.offsetTopAndBottom(10);

        ImageView copy = (ImageView) TransitionUtils.createViewSnapshot(sceneRoot, view, parent);
        assertEquals(30, copy.getLeft());
        assertEquals(10, copy.getTop());
        assertEquals(40, copy.getWidth());
        assertEquals(20, copy.getHeight());
        Bitmap bitmap = ((BitmapDrawable) copy.getDrawable()).getBitmap();
        assertEquals(40, bitmap.getWidth());
        // Pixel (20, 10) is the centre of the 40 by 20 bitmap.
        assertEquals(Color.RED, bitmap.getPixel(20, 10));
    }
}
