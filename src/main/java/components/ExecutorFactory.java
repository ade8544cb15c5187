package components;

/**
 * The platform part that supplies executors.
 */
public interface ExecutorFactory {
}
