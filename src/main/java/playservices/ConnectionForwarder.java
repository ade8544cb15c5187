/*
 * Registered as a GoogleApiClient's connection callbacks and failure listener for one Api. It
 * forwards every event to a ConnectionHelper and adds the Api and the autoManage flag to failures.
 * setHelper must run before the client connects, because each callback first checks the helper and
 * throws NullPointerException with the message below if none is attached.
 */
package playservices;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;

public final class ConnectionForwarder
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public final Api client;

    private final boolean autoManage;
    /**
     * Not final and set later through setHelper. Each callback uses whatever helper is stored at
     * that moment, and null makes it throw.
     */
    private      ConnectionHelper  helper;

    public ConnectionForwarder(Api api, boolean autoManage) {
        this.client = api;
        this.autoManage = autoManage;
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        assertHelperAttached();
        helper.onConnected(connectionHint);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        assertHelperAttached();
        helper.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        assertHelperAttached();
        helper.onConnectionResult(result, client, autoManage);
    }

    private final void assertHelperAttached() {
        Preconditions.checkNotNull(helper, "Callbacks must be attached to a ClientConnectionHelper "
                + "instance before connecting the client.");
    }

    public final void setHelper(final ConnectionHelper helper) {
        this.helper = helper;
    }
}
