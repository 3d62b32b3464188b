/*
 * On a(), restarts RegIntentService with no token or callback, so the values stored earlier are
 * kept.
 */
package app.gcm;

public class InstanceIdListenerService extends b.b.a.b.h.b_2
{
    private static final String  TAG = "MyInstanceIDLS";

    @Override
    public void a()
    {
        RegIntentService.start (this, null, null);
    }
}
