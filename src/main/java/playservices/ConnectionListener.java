package playservices;

import com.google.android.gms.common.ConnectionResult;

import android.os.Bundle;

/**
 * Callbacks for notification when a client connects or disconnects.
 */
public interface ConnectionListener {

    /**
     * Called when successfully connected.
     *
     * @param connectionHint Bundle of data provided on connection. May be null.
     */
    void onConnected(Bundle connectionHint);

    /**
     * Called when the connection was dropped.
     *
     * @param cause The reason for the disconnection
     */
    void onDisconnected(int cause, boolean expected);

    /**
     * Called when there was an error connecting the client to the service.
     *
     * @param result A ConnectionResult that can be used to resolve the error.
     */
    void onConnectionFailed(ConnectionResult result);
}
