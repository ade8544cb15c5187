package playservices;

import com.google.android.gms.signin.internal.zak;

/**
 * Coordinates sign-in for the API clients: it reports connection failures to its listener and
 * processes the sign-in service's responses.
 */
abstract class GoogleApiManager {
    final ConnectionFailureListener failureListener;

    GoogleApiManager(ConnectionFailureListener failureListener) {
        this.failureListener = failureListener;
    }

    abstract void processTask(zak response);
}
