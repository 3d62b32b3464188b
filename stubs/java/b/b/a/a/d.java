// Stand-in for the obfuscated registrar of the old Google Cloud Messaging client library
// (GCMRegistrar). The same library is also imported by its plain names: this class hands every
// call to those stand-ins (com.google.android.gcm), so both keep one registration state.
package b.b.a.a;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public final class d {

    private d() {
    }

    /** checkDevice */
    public static void a(Context context) {
        com.google.android.gcm.b.a(context);
    }

    /** checkManifest */
    public static void b(Context context) {
        com.google.android.gcm.b.b(context);
    }

    /** register */
    public static void b(Context context, String senderId) {
        com.google.android.gcm.b.a(context, new String[] { senderId });
    }

    /** getRegistrationId */
    public static String g(Context context) {
        return com.google.android.gcm.b.g(context);
    }

    /** setRegisteredOnServer */
    public static void a(Context context, boolean flag) {
        GCMRegistrar.setRegisteredOnServer(context, flag);
    }

    /** isRegisteredOnServer */
    public static boolean j(Context context) {
        return GCMRegistrar.j(context);
    }
}
