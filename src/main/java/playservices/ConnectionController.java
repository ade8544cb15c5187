package playservices;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * An interface representing clients that support connecting.
 *
 */
public interface ConnectionController {

    boolean isConnecting();

    /**
     * Connects the client.
     */
    void connect();

    /**
     * Disconnects the client.
     */
    void disconnect();

    /**
     * Takes an API call and returns a call of the same type.
     */
    BaseImplementation.ApiMethodImpl enqueue(BaseImplementation.ApiMethodImpl apiCall);

    /**
     * Dumps the current state.
     *
     * @param prefix A prefix for the lines
     * @param fd     The underlying file descriptor
     * @param writer The output stream
     * @param args   Additional arguments
     */
    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    /**
     * Given a request, says whether this controller handles it.
     */
    boolean handles(SignInConnectionListener request);

    void clearState();

    ConnectionResult getConnectionResult();
}
