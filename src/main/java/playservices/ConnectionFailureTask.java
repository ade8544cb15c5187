/*
 * Runnable that, when run, sends a ConnectionResult with code 4 to the owning GoogleApiManager's
 * failure listener. The listener is read at run time, not when the task is built.
 */
package playservices;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionFailureTask implements Runnable {

    ConnectionFailureTask(GoogleApiManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.failureListener.onConnectionFailed(new ConnectionResult(4));
    }

    private final GoogleApiManager owner;
}
