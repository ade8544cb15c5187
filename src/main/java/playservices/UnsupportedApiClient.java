package playservices;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import x4.PendingResult;

/**
 * A client whose overridden methods all throw an UnsupportedOperationException
 * with the given message.
 */
public abstract class UnsupportedApiClient extends GoogleApiClient {

    private final String errorMessage;

    /**
     * errorMessage becomes the message of every UnsupportedOperationException below. Subclasses
     * override only the methods they support.
     */
    public UnsupportedApiClient(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Even connect and disconnect throw, so a subclass can only be connected or disconnected if it
     * overrides them.
     */
    @Override
    public void connect() {
        throw new UnsupportedOperationException(errorMessage);

    }

    @Override
    public w4.a_2 blockingConnect() {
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

    @Override
    public boolean m() {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void p() {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void q(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public void r(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException(errorMessage);
    }
}
