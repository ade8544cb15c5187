/*
 * OverlayImpl backed by the platform ViewGroupOverlay of the given group, fetched once in the
 * constructor. Every add and remove of a Drawable or View goes straight to it. On the platform
 * overlay, adding a View detaches it from its current parent, so the caller must restore it
 * afterwards.
 */
package transition;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

class ViewGroupOverlayImpl implements OverlayImpl {

    private final ViewGroupOverlay overlay;

    ViewGroupOverlayImpl(ViewGroup viewGroup) {
        overlay = viewGroup.getOverlay();
    }

    @Override
    public void add(Drawable drawable) {
        overlay.add(drawable);
    }

    @Override
    public void remove(Drawable drawable) {
        overlay.remove(drawable);
    }

    @Override
    public void add(View view) {
        overlay.add(view);
    }

    @Override
    public void remove(View view) {
        overlay.remove(view);
    }
}
