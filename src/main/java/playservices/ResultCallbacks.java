package playservices;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ResultCallbacks {

    /**
     * Completes the given handler with {@code value} when the status is successful, otherwise
     * with an exception made from the status.
     * @param handler the handler that will receive the results.
     */
    public static void deliverResult(Status status, Object value, TaskCompletionSource handler){
        if (status.isSuccess()) {
            handler.setResult(value);
        }else{
            // On failure value is ignored and the handler gets an exception built from status.
            handler.setException(new ApiException(status));
        }
    }

    /**
     * Completes the given handler with a {@code null} value or an exception, depending on the status.
     */
    public static void deliverStatus(Status status, TaskCompletionSource handler){
        deliverResult(status, null, handler);
    }
}
