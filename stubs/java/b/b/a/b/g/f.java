// Stand-in for the obfuscated GoogleCloudMessaging of Google Play services. Registering gives the
// InstanceID token for the senders; sending hands the message, from that token, to the push
// messaging stand-in (stubs.engine.Push), which passes it on to the app's server.
package b.b.a.b.g;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import stubs.engine.Push;

public class f {

    private final Context context;

    private f(Context context) {
        this.context = context;
    }

    /** getInstance */
    public static f a(Context context) {
        return new f(context);
    }

    /** register: returns the registration id for the senders. */
    public String a(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        return b.b.a.b.h.a_2.a(context).a(TextUtils.join(",", senderIds), "GCM", null);
    }

    /** send: an upstream message to the given address ("senderId@gcm.googleapis.com"). */
    public void a(String to, String msgId, Bundle data) throws IOException {
        if (to == null) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        Push.upstream(b.b.a.b.h.a_2.a(context).a(to.split("@")[0], "GCM", null), data);
    }
}
