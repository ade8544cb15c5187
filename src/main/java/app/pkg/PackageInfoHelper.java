/*
 * Answers package questions through the PackageManager of the stored context: application info,
 * label and package info by name, with NameNotFoundException left to the caller for an unknown
 * package. isPackageOfUid checks whether a uid owns a package, through AppOpsManager on KitKat and
 * later, otherwise by scanning the uid's package list.
 */
package app.pkg;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageInfoHelper
{
    private final Context context;

    public PackageInfoHelper(Context context){
        this.context = context;

    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {

        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {

        // Looks up the ApplicationInfo with flags 0 first, because getApplicationLabel takes the
        // info object rather than a package name.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {

        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    // Checks whether the given package name belongs to the given uid,
    // through AppOpsManager where available, else through the uid's package list.
    public final boolean isPackageOfUid(int uid, String packageName) {
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // checkPackage throws SecurityException when the uid does not own the package, so
                // reaching the next line means it does.
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        // A null name, or a uid with no known packages, gives false before any scan.
        if (packageName == null || packages == null) {
            return false;
        }
        for (int i = 0; i < packages.length; i++) {
            if (packageName.equals(packages[i]))
                return true;
        }
        return false;
    }
}
