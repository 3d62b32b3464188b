// Stand-in for the obfuscated InstanceID of Google Play services. Its tokens come from the push
// messaging stand-in (stubs.engine.Push): one per app instance and sender, while Play services are
// installed; without them asking fails as the library does.
package b.b.a.b.h;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import b.b.a.b.d.k;
import stubs.engine.Push;

public class a_2 {

    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    /** getInstance */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** getToken */
    public String a(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (k.g(context) != k.SUCCESS) {
            throw new IOException("MISSING_INSTANCEID_SERVICE");
        }
        return Push.token(context, authorizedEntity, scope);
    }
}
