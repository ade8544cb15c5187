package app.threading;

import java.util.concurrent.Executor;

import executors.ExecutorWrapper;

/**
 * Where work runs: on the main thread, or one task at a time in the background.
 */
public interface ExecutorProvider {

    Executor getExecutor();

    void executeOnBackground(Runnable runnable);

    ExecutorWrapper getScheduler();
}
