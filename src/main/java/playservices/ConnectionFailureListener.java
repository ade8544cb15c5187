package playservices;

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
    void onConnectionFailed(w4.a_2 result);

    /**
     * Asks for authorization of requestedScopes under the given clientSettings.
     */
    void requestAuthorization(z4.m_2 clientSettings, Set requestedScopes);
}
