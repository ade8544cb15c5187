package playservices;

/**
 * Interface callback for results.
 */
public interface ResultCallback {
    /**
     * Called when the result of the task is ready.
     */
    void onResult(Object result);
}
