/*
 * Executor provider pairing a main-thread executor with a wrapped background executor; background
 * work travels through ExecutorUtils back to getScheduler.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import executors.ExecutorWrapper;

import java.util.concurrent.Executor;

public class MainThreadExecutors implements ExecutorProvider {

    /** Callback handler for main thread tasks. */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts each task to the main looper's Handler, so tasks run later on the main thread in the
     * order posted.
     */
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable task) {
            mainHandler.post(task);
        }
    };

    private final ExecutorWrapper backgroundExecutor;

    public MainThreadExecutors(Executor bgExecutor) {
        backgroundExecutor = new ExecutorWrapper(bgExecutor);
    }


    @Override
    public Executor getExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeOnBackground(Runnable runnable) {
        // ExecutorUtils calls getScheduler on this object, so the runnable reaches the
        // ExecutorWrapper built around bgExecutor.
        ExecutorUtils.executeOn(this, runnable);
    }

    @Override
    public ExecutorWrapper getScheduler() {
        return backgroundExecutor;
    }

}
