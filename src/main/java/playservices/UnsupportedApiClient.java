/*
 * Abstract GoogleApiClient whose connection lifecycle, listener registration, dump and per-Api
 * query methods all throw UnsupportedOperationException carrying one message chosen by the
 * subclass. Subclasses override only what a client without a connection still supports, as
 * ConnectionlessClient does with enqueue, getContext and getLooper, and inherit the throwing
 * versions for the rest. Any code path that calls one of these methods on such a client fails at
 * once instead of waiting or returning a default.
 */
package playservices;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * A client whose overridden methods all throw an UnsupportedOperationException
 * with the given message.
 */
public abstract class UnsupportedApiClient extends GoogleApiClient {

    /**
     * The same text is used by every throwing method, so only the stack trace shows which method
     * was called.
     */
    private final String errorMessage;

    public UnsupportedApiClient(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void connect() {
        // No connection is attempted and no listener is notified before the exception.
        throw new UnsupportedOperationException(errorMessage);

    }

    @Override
    public ConnectionResult blockingConnect() {
        // Throws at once rather than blocking. The timed overload below behaves the same
        // regardless of timeout.
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public PendingResult clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        throw new UnsupportedOperationException(errorMessage);
    }

    /**
     * Throws instead of returning false, so code that probes connection state cannot be pointed at
     * these clients.
     */
    @Override
    public boolean isConnected() {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void reconnect() {
        throw new UnsupportedOperationException(errorMessage);
    }

    /**
     * Listeners are never stored. Every register, unregister and is-registered call throws, for
     * failure listeners and connection callbacks alike.
     */
    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException(errorMessage);
    }

    /**
     * The per-Api queries here and in hasConnectedApi throw for any Api, including one the
     * subclass wraps.
     */
    @Override
    public ConnectionResult getConnectionResult(Api api) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public boolean hasConnectedApi(Api api) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public boolean isConnecting() {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
        throw new UnsupportedOperationException(errorMessage);
    }
}
