// Stand-in for the obfuscated registrar class "b" of the old Google Cloud Messaging client library
// (gcm.jar). A register request gets its id from the push messaging stand-in (stubs.engine.Push)
// and hands it to the app in a REGISTRATION broadcast, as the platform does; the id is stored when
// GCMBaseIntentService handles that intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import stubs.engine.Push;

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
        context.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", Push.token(context, senders.toString(), null)));
    }

    /** isRegisteredOnServer */
    public static boolean j(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    /** onDestroy */
    public static void d(Context context) {
    }
}
