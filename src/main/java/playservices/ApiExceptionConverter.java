/*
 * Implements StatusExceptionConverter by handing the Status to ApiExceptionUtil.fromStatus and
 * returning the exception it builds.
 */
package playservices;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;

public class ApiExceptionConverter implements StatusExceptionConverter {

    @Override
    public Exception toException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
