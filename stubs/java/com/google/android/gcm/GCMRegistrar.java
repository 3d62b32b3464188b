// Stand-in for the old Google Cloud Messaging client library's GCMRegistrar (gcm.jar). Keeps the
// "registered on server" flag beside the registration id that the stand-in class b stores.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        b.prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    /** isRegisteredOnServer */
    public static boolean j(Context context) {
        return b.j(context);
    }
}
