/*
 * Hands out one shared PackageInfoHelper, built on the first call under a lock; contexts passed on
 * later calls are ignored.
 */
package app.pkg;

import android.content.Context;

public class PackageInfoHelperProvider {
    private static PackageInfoHelperProvider INSTANCE = new PackageInfoHelperProvider();
    private PackageInfoHelper helper = null;
    public static PackageInfoHelper getHelper(Context context){
        return INSTANCE.createHelper(context);
    }

    private final synchronized PackageInfoHelper createHelper(Context context) {
        if(helper == null) {
            // Prefers the application context because the static singleton keeps the helper, and
            // so this context, for as long as the class stays loaded.
            Context nativeContext = context.getApplicationContext()!=null?context.getApplicationContext():context;
            helper = new PackageInfoHelper(nativeContext);
        }
        return helper;
    }

}
