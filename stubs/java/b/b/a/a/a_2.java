// Stand-in for the obfuscated base intent service of the old Google Cloud Messaging client library
// (GCMBaseIntentService, a messaging service that can't be had here). The push intents the
// platform delivers to the app's service are handed to the subclass's callbacks; no server is
// reached.
package b.b.a.a;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class a_2 extends IntentService {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected a_2(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    /** onMessage: a push message arrived. */
    protected abstract void a(Context context, Intent intent);

    /** onError */
    protected abstract void a(Context context, String errorId);

    /** onRegistered */
    protected abstract void c(Context context, String registrationId);

    /** onUnregistered */
    protected abstract void d(Context context, String registrationId);

    /** onRecoverableError: true lets the error be reported through onError. */
    protected boolean b(Context context, String errorId) {
        return true;
    }

    /** onDeletedMessages */
    protected void a(Context context, int total) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Context context = getApplicationContext();
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                a(context, intent.getIntExtra("total_deleted", 0));
            } else {
                a(context, intent);
            }
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (error != null) {
                if (b(context, error)) {
                    a(context, error);
                }
            } else if (intent.getStringExtra("unregistered") != null) {
                d(context, intent.getStringExtra("unregistered"));
            } else if (intent.getStringExtra("registration_id") != null) {
                c(context, intent.getStringExtra("registration_id"));
            }
        }
    }
}
