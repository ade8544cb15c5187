/*
 * Immutable record tying a client id to its GoogleApi client and a zai callbacks object. All three
 * are public final fields set in the constructor.
 */
package playservices;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.zai;

public final class ClientRegistration {
    public final zai callbacks;
    public final int clientId;
    public final GoogleApi client;

    public ClientRegistration(zai callbacks, int clientId, GoogleApi client) {
        this.callbacks = callbacks;
        this.clientId = clientId;
        this.client = client;
    }
}
