/*
 * Sends each incoming bundle to RegIntentService.dispatchMessage and ignores the sender string.
 */
package app.gcm;

import android.os.Bundle;

public class GcmListenerService extends b.b.a.b.g.a_2
{
    private static final String  TAG = "MyGcmListenerService";

    @Override
    public void a (String from, Bundle data)
    {
        RegIntentService.dispatchMessage (data);
    }
}
