/*
 * Extends ViewOverlay with adding and removing whole Views, alongside its Drawable methods.
 */
package transition;

import android.view.View;

interface OverlayImpl extends ViewOverlay {

    void add(View view);

    void remove(View view);
}
