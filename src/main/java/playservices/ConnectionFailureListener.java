package playservices;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

/**
 * An object that can receive notification when a connection cannot be established.
 *
 */
public interface ConnectionFailureListener {

    /**
     * Callback for connection failures.
     *
     * @param result The result of the connection attempt.
     */
    void onConnectionFailed(ConnectionResult result);

    /**
     * Asks for authorization of requestedScopes under the given clientSettings.
     */
    void requestAuthorization(IAccountAccessor clientSettings, Set requestedScopes);
}
