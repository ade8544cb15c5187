package playservices;

import com.google.android.gms.common.api.Status;

public abstract class ResultCallbacks {

    /**
     * Completes the given handler with {@code value} when the status is successful, otherwise
     * with an exception made from the status.
     * @param handler the handler that will receive the results.
     */
    public static void deliverResult(Status status, Object value, q5.h_2 handler){
        if (status.z()) {
            handler.c(value);
        }else{
            // On failure value is ignored and the handler gets an exception built from status.
            handler.b(new x4.a_2(status));
        }
    }

    /**
     * Completes the given handler with a {@code null} value or an exception, depending on the status.
     */
    public static void deliverStatus(Status status, q5.h_2 handler){
        deliverResult(status, null, handler);
    }
}
