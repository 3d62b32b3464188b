// Stand-in for the obfuscated GoogleCloudMessaging of Google Play services (a messaging service
// that can't be had here). Registering and sending need that service, so they fail as the library
// does when the service is not available.
package b.b.a.b.g;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class f {

    private f() {
    }

    /** getInstance */
    public static f a(Context context) {
        return new f();
    }

    /** register: returns the registration id for the senders. */
    public String a(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** send: an upstream message to the given address. */
    public void a(String to, String msgId, Bundle data) throws IOException {
        if (to == null) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
