// Stand-in for the obfuscated GcmPubSub of Google Play services. Topic subscriptions need the
// messaging service, which can't be had here, so they fail as the library does when the service
// is not available.
package b.b.a.b.g;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class c {

    private c() {
    }

    /** getInstance */
    public static c a(Context context) {
        return new c();
    }

    /** subscribe */
    public void a(String token, String topic, Bundle extras) throws IOException {
        if (token == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic or token: " + topic);
        }
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
