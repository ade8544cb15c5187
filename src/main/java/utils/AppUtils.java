package utils;

import android.os.Build;

/** What the app tells the server about the device. */
public class AppUtils {

    public static String getDeviceVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
