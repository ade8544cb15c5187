/*
 * Process-wide pool of two threads named by NumberedThreadFactory with the GAC_Executor prefix. It
 * is created once in the static initializer and shared by all callers of getExecutor, and this
 * class never shuts it down.
 */
package playservices;

import com.google.android.gms.common.util.concurrent.NumberedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ExecutorHolder {
    private static final ExecutorService executor;

    static {
        executor = Executors.newFixedThreadPool(2, new NumberedThreadFactory("GAC_Executor"));
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
