// Stand-in for the obfuscated GooglePlayServicesUtil of Google Play services (not available
// here). Play services count as present only when their package is installed on the device.
package b.b.a.b.d;

import android.content.Context;
import android.content.pm.PackageManager;

public final class k {

    public static final String GMS_PACKAGE = "com.google.android.gms";
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private k() {
    }

    /** isGooglePlayServicesAvailable */
    public static int g(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    /** isUserRecoverableError */
    public static boolean c(int errorCode) {
        return errorCode == SERVICE_MISSING;
    }
}
