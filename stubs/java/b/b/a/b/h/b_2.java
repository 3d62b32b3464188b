// Stand-in for the obfuscated InstanceIDListenerService of Google Play services. The platform
// tells the app to refresh its token with an intent carrying the InstanceID action; that reaches
// the subclass's callback.
package b.b.a.b.h;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class b_2 extends Service {

    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /** onTokenRefresh */
    public void a() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            a();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
