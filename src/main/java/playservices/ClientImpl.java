package playservices;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation;

/**
 * An interface representing clients that support connecting.
 */
public interface ClientImpl {

    /**
     * The two connection callbacks come first; the remaining methods drive and query the
     * connection.
     */
    void onConnected(Bundle connectionHint);

    /**
     * @param cause The cause of the disconnection.
     */
    void onConnectionSuspended(int cause);

    /**
     * Connects the client.
     */
    void connect();

    /**
     * Disconnects the client.
     */
    void disconnect();

    /**
     * Check to see if this client is connected.
     */
    boolean isConnected();

    void onConnectionResult(ConnectionResult result, Api client, boolean autoManage);

    /**
     * Takes an API call and returns a call of the same type.
     */
    BaseImplementation.ApiMethodImpl enqueue(BaseImplementation.ApiMethodImpl apiCall);
}
