package transition;

import android.graphics.drawable.Drawable;

/**
 * An overlay drawn over a view: drawables can be added to it and removed again.
 */
interface ViewOverlay {

    void add(Drawable drawable);

    void remove(Drawable drawable);
}
