// Stand-in for the obfuscated GoogleApiAvailability of Google Play services; it answers as the
// GooglePlayServicesUtil stand-in (k) does.
package b.b.a.b.d;

import android.content.Context;

public class g {

    private static final g INSTANCE = new g();

    /** getInstance */
    public static g a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable */
    public int d(Context context) {
        return k.g(context);
    }
}
