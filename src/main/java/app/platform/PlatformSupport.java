/*
 * Base class bundling an executor factory and a logger factory, with one static default resolved
 * when the class initializes.
 */
package app.platform;

import components.ExecutorFactory;
import components.LoggerFactory;

public abstract class PlatformSupport {
  public final ExecutorFactory executorFactory;
  public final LoggerFactory loggerFactory;
  
  /**
   * Creation is only attempted when a main looper exists; otherwise, or when creation fails,
   * DEFAULT is null.
   */
  private static final PlatformSupport DEFAULT = PlatformDetector.isMainLooperAvailable() ? PlatformDetector.createPlatform() : null;
  
  public PlatformSupport(ExecutorFactory executorFactory, LoggerFactory loggerFactory) {
    this.executorFactory = executorFactory;
    this.loggerFactory = loggerFactory;
  }
}
