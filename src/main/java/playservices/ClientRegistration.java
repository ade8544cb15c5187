package playservices;

import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.internal.b0_2;

/**
 * Holds callbacks, a numeric client id and the client, each set once in the constructor.
 */
public final class ClientRegistration {
    public final b0_2 callbacks;
    public final int clientId;
    public final c_2 client;

    public ClientRegistration(b0_2 callbacks, int clientId, c_2 client) {
        this.callbacks = callbacks;
        this.clientId = clientId;
        this.client = client;
    }
}
