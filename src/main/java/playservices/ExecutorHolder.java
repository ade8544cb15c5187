package playservices;

import java.util.concurrent.ExecutorService;

public abstract class ExecutorHolder {
    private static final ExecutorService executor;

    static {
        // A single executor is built when the class loads, and getExecutor always returns that
        // same instance.
        executor = l5.e_2.a().a(2, new f5.c_2("GAC_Executor"), 9);
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
