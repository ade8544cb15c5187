/*
 * GoogleApiClient that works without a connection, backed by a GoogleApi. enqueue sends calls
 * through the wrapped client's doRead, and the context and looper come from that client. Every
 * other inherited method throws UnsupportedOperationException with the message given here.
 */
package playservices;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.BaseImplementation;

public final class ConnectionlessClient extends UnsupportedApiClient {

    private final GoogleApi client;

    public ConnectionlessClient(GoogleApi client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final BaseImplementation.ApiMethodImpl enqueue(BaseImplementation.ApiMethodImpl call) {
        return client.doRead(call);
    }

    @Override
    public final Context getContext() {
        return client.getApplicationContext();
    }

    @Override
    public final Looper getLooper() {
        return client.getLooper();
    }
}
