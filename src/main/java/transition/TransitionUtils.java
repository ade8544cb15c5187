package transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Static helpers for transitions: one turns a view into an ImageView snapshot placed in the scene
 * root's coordinates, the other merges two animators.
 */
abstract class TransitionUtils {

    private static final boolean sAttachCheck;
    private static final boolean sOverlaySupported;
    private static final boolean sUsePictureApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    // Largest number of pixels a snapshot bitmap may hold before it is scaled down.
    private static final int MAX_IMAGE_SIZE = 1024 * 1024;

    static {
        sAttachCheck = true;
        sOverlaySupported = true;
    }

    /**
     * Returns an ImageView laid out where view appears inside sceneRoot. It is still returned,
     * without an image, when nothing could be drawn.
     */
    static View createViewSnapshot(ViewGroup sceneRoot, View view, View parent) {
        Matrix m = new Matrix();
        // The parent's scroll offset is subtracted first, so the snapshot lands where the view
        // shows on screen and not at its unscrolled position.
        m.setTranslate(-parent.getScrollX(), -parent.getScrollY());
        ViewUtils.transformMatrixToGlobal(view, m);
        ViewUtils.transformMatrixToLocal(sceneRoot, m);
        RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
        m.mapRect(bounds);
        // Bounds are rounded to whole pixels. Measure and layout both use these values, so the
        // copy is always exactly right minus left wide.
        int left = Math.round(bounds.left);
        int top = Math.round(bounds.top);
        int right = Math.round(bounds.right);
        int bottom = Math.round(bounds.bottom);

        ImageView copy = new ImageView(view.getContext());
        copy.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Bitmap bitmap = drawViewToBitmap(view, m, bounds, sceneRoot);
        if (bitmap != null) {
            copy.setImageBitmap(bitmap);
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY);
        copy.measure(widthSpec, heightSpec);
        copy.layout(left, top, right, bottom);

        return copy;
    }

    /**
     * Returns null when the bounds are empty, or when the view is detached and sceneRoot is too.
     * This method also changes matrix.
     */
    private static Bitmap drawViewToBitmap(View view, Matrix matrix, RectF bounds, ViewGroup sceneRoot) {
        boolean startedWithoutAttach = false;
        boolean sceneRootAttached = false;
        if (sAttachCheck) {
            startedWithoutAttach = !view.isAttachedToWindow();
            if (sceneRoot != null) {
                sceneRootAttached = sceneRoot.isAttachedToWindow();
            }
        }

        ViewGroup originalNoAttachParent = null;
        int originalNoAttachIndex = 0;
        if (sOverlaySupported && startedWithoutAttach) {
            if (!sceneRootAttached) {
                // We need both the view and the scene root to be attached if we're looking to add
                // a child into sceneRoot's overlay temporarily, otherwise it will crash.
                return null;
            }
            // Parent and index are saved so the view goes back into the same slot after it has
            // been drawn from the overlay.
            originalNoAttachParent = (ViewGroup) view.getParent();
            originalNoAttachIndex = originalNoAttachParent.indexOfChild(view);
            sceneRoot.getOverlay().add(view);
        }

        int width = Math.round(bounds.width());
        int height = Math.round(bounds.height());
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            // Scale never exceeds 1, so small views keep full size. The ratio is of areas but
            // applied to each side: 2048x1024 gives 0.5 and a 1024x512 bitmap.
            float scale = Math.min(1f, ((float) MAX_IMAGE_SIZE) / (width * height));
            width = Math.round(scale * width);
            height = Math.round(scale * height);

            // Translate before scaling, so the bounds' corner moves to the origin and the scale
            // then applies about the bitmap's origin.
            matrix.postTranslate(-bounds.left, -bounds.top);
            matrix.postScale(scale, scale);
            // From API 28 the drawing is recorded into a Picture and then turned into a bitmap.
            // Older versions draw straight into an ARGB_8888 bitmap.
            if (sUsePictureApi) {
                Picture picture = new Picture();
                Canvas canvas = picture.beginRecording(width, height);
                canvas.concat(matrix);
                view.draw(canvas);
                picture.endRecording();
                bitmap = Bitmap.createBitmap(picture);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.concat(matrix);
                view.draw(canvas);
            }
        }

        // The view is moved back to its old parent even when nothing was drawn.
        if (sOverlaySupported && startedWithoutAttach) {
            sceneRoot.getOverlay().remove(view);
            originalNoAttachParent.addView(view, originalNoAttachIndex);
        }

        return bitmap;
    }

    /**
     * Merge two Animator objects. Either or both <code>first</code> and
     * <code>next</code> may be null.
     *
     * @param first The first Animator of the pair. May be null.
     * @param next  The second Animator of the pair. May be null.
     * @return An Animator that plays <code>first</code> and <code>next</code>
     * together, or the non-null Animator, or null if both are null.
     */
    static Animator mergeAnimators(Animator first, Animator next) {
        if (first == null) {
            return next;
        } else if (next == null) {
            return first;
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(first, next);
        return set;
    }

}
