// Stand-in for the obfuscated registrar class "b" of the old Google Cloud Messaging client library
// (gcm.jar). Without the messaging service no registration id is ever issued: a register request
// is recorded only, and the id stays empty until a REGISTRATION intent brings one.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class b {

    private b() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).commit();
    }

    /** checkDevice */
    public static void a(Context context) {
        if (context == null) {
            throw new IllegalStateException("no context");
        }
    }

    /** checkManifest */
    public static void b(Context context) {
        a(context);
    }

    /** getRegistrationId */
    public static String g(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** register */
    public static void a(Context context, String[] senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            senders.append(senders.length() > 0 ? "," : "").append(id);
        }
        prefs(context).edit().putString("senders", senders.toString()).commit();
    }

    /** isRegisteredOnServer */
    public static boolean j(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    /** onDestroy */
    public static void d(Context context) {
    }
}
