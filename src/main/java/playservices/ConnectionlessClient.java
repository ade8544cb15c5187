package playservices;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.internal.b_2;

/**
 * Sends API calls, the context and the looper to the wrapped client. Every connection method it
 * inherits throws.
 */
public final class ConnectionlessClient extends UnsupportedApiClient {

    private final c_2 client;

    public ConnectionlessClient(c_2 client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final b_2 h(b_2 call) {
        return client.b(call);
    }

    @Override
    public final Context getContext() {
        return client.e();
    }

    @Override
    public final Looper getLooper() {
        return client.g();
    }
}
