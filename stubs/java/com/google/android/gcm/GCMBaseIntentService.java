// Stand-in for the old Google Cloud Messaging client library's GCMBaseIntentService (gcm.jar, a
// messaging service that can't be had here). GCMBroadcastReceiver starts it with the intents the
// app receives; it hands them to the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    /** A push message arrived. */
    protected abstract void a(Intent intent);

    /** The messaging service reported an error. */
    protected abstract void a();

    /** The device was registered with the given id. */
    protected abstract void b(Context context, String registrationId);

    /** The device was unregistered. */
    protected abstract void c(Context context, String registrationId);

    /** The server deleted pending messages. */
    public abstract void c();

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Context context = getApplicationContext();
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                c();
            } else {
                a(intent);
            }
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            if (intent.getStringExtra("error") != null) {
                if (onRecoverableError(context, intent.getStringExtra("error"))) {
                    a();
                }
            } else if (unregistered != null) {
                b.setRegistrationId(context, "");
                c(context, unregistered);
            } else if (regId != null) {
                b.setRegistrationId(context, regId);
                b(context, regId);
            }
        }
    }
}
