package utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/** Per-screen set-up, and what the app tells the server about the device. */
public class AppUtils {

    // Lays the screen out in the app's language direction
    public static void init(Activity activity) {
        activity.getWindow().getDecorView().setLayoutDirection(LanguageHelper.getLanguage().equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
