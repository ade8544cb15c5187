package playservices;

import com.google.android.gms.common.api.Status;

/**
 * Implements StatusExceptionConverter by handing the whole conversion to a single call.
 */
public class ApiExceptionConverter implements StatusExceptionConverter {

    @Override
    public Exception toException(Status status) {
        return z4.b_2.a(status);
    }
}
