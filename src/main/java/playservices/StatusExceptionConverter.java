/*
 * Strategy for turning a Play services Status into an Exception.
 */
package playservices;

import com.google.android.gms.common.api.Status;

public interface StatusExceptionConverter {

    Exception toException(Status status);
}
