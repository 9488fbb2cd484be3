package utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ProUtils {
    // The paid pro version, whose store page the coffee dialog and ProUpgradeActivity open
    public static final String PRO_PACKAGE = "com.appmaker.myhurricanetrackerpro";

    // True when the pro version is installed on this device
    public static boolean isProVersion(Context context) {
        // Any installed version of the pro package counts. A missing package throws
        // NameNotFoundException rather than returning null.
        try {
            context.getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
