/*
 * Runs a job on the scheduler taken from the given executor provider.
 */
package app.threading;

public abstract class ExecutorUtils {
    public static void executeOn(ExecutorProvider executorProvider, final Runnable job) {
        executorProvider.getScheduler().execute(job);
    }
}
