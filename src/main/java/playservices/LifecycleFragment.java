package playservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Interface for the general methods of a simple lifecycle fragment.
 */
public interface LifecycleFragment {

    /**
     * Gets a {@link LifecycleCallback} from the fragment.
     *
     * @param id          The id of the callback that's requested.
     * @param callbackCls The class of the callback that's requested.
     * @return the callback object with the given id.
     */
    LifecycleCallback getCallback(String id, Class callbackCls);

    /**
     * Adds a {@link LifecycleCallback} into the fragment with a given id.
     *
     * @param id       The id of the callback to be added.
     * @param callback The callback to be added.
     */
    void addCallback(String id, LifecycleCallback callback);

    /**
     * Returns the host {@code Activity} of this fragment.
     */
    Activity getActivity();

    /**
     * Launches intent on behalf of the fragment. requestCode comes back with the result so callers
     * can match it.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
