// Stand-in for the obfuscated InstanceID of Google Play services (a messaging service that can't
// be had here). A token needs that service, so asking for one fails as the library does when the
// service is not available.
package b.b.a.b.h;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class a_2 {

    private a_2() {
    }

    /** getInstance */
    public static a_2 a(Context context) {
        return new a_2();
    }

    /** getToken */
    public String a(String authorizedEntity, String scope, Bundle options) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
