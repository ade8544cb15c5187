/*
 * PendingResult whose result type is Status itself. Whenever the base class asks for a failed
 * result, the Status it supplies is returned unchanged as that result.
 */
package playservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class StatusPendingResult extends BasePendingResult {

    public StatusPendingResult(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    protected Result createFailedResult(Status status) {
        return status;
    }
}
