/*
 * Probes the runtime by reflection without compile-time Android dependencies. One method reports
 * whether the Android main looper can be reached; the other tries to build the Android
 * PlatformSupport implementation by class name. Both turn any failure into a negative result
 * (false or null) instead of throwing.
 */
package app.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class PlatformDetector {

  public static boolean isMainLooperAvailable() {
    try {
      Class<?> looperClass = Class.forName("android.os.Looper");
      Method getMainLooper = looperClass.getDeclaredMethod("getMainLooper");
      // getMainLooper is static, so it is invoked with a null receiver; a missing class, missing
      // method or failed invocation all yield false.
      return getMainLooper.invoke(null) != null;
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
      return false;
    } catch (InvocationTargetException e) {
      return false;
    }
  }
  
  public static PlatformSupport createPlatform() {
    PlatformSupport platform = null;
    try {
      Class<?> cls = Class.forName("org.greenrobot.eventbus.android" + ".AndroidComponentsImpl");
      // Every Throwable is swallowed, so a missing class, no public no-arg constructor or a class
      // that is not a PlatformSupport all leave the result null.
      platform = (PlatformSupport) cls.getConstructor().newInstance();
    } catch (Throwable t) {
      // Any failure means the Android implementation is not available.
    }
    return platform;
  }
}
