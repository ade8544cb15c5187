package playservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

/**
 * Gets connection callbacks, plus connect results that come with their client and the autoManage
 * flag.
 */
public interface ConnectionHelper extends GoogleApiClient.ConnectionCallbacks {

    /**
     * Called when the result of an attempt to connect to an API has been received.
     *
     * @param result A ConnectionResult indicating the result of the connect attempt.
     * @param client The client against which the connect attempt was made.
     */
    void onConnectionResult(ConnectionResult result, Api client, boolean autoManage);
}
