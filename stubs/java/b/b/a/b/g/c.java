// Stand-in for the obfuscated GcmPubSub of Google Play services. A subscription is kept by the push
// messaging stand-in (stubs.engine.Push), which delivers a push sent to the topic to the token.
package b.b.a.b.g;

import android.content.Context;
import android.os.Bundle;

import stubs.engine.Push;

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
        Push.subscribe(token, topic);
    }
}
