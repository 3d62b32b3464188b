// Stand-in for the obfuscated GcmPubSub of Google Play services. Topic subscriptions need the
// messaging service, which can't be had here, so they fail with the library's "service not
// available" error (the obfuscated method declares no checked exception).
package b.b.a.b.g;

import android.content.Context;
import android.os.Bundle;

public class c {

    private c() {
    }

    /** getInstance */
    public static c a(Context context) {
        return new c();
    }

    /** subscribe */
    public void a(String token, String topic, Bundle extras) {
        if (token == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic or token: " + topic);
        }
        throw new IllegalStateException("SERVICE_NOT_AVAILABLE");
    }
}
