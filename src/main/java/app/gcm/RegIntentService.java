/*
 * Gets a token from b.b.a.b.h.a_2 using the stored pendingToken, subscribes that token to every
 * topic in TOPICS, and passes the result to the static callback. start saves a non-empty token and
 * a non-null callback in static fields before it launches the service, so later calls that pass
 * nulls keep the earlier values. dispatchMessage sends message bundles to the same callback. All
 * callers share these static fields.
 */
package app.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class RegIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    /**
     * Starts empty and is only ever replaced by a non-empty token.
     */
    private static String pendingToken = "";
    private static RegCallback callback;
    private static final String[] TOPICS = {"global"};

    public interface RegCallback
    {
        void onToken (String token);
        void onMessage (Bundle messageInfo);
    }

    public RegIntentService()
    {
        super(TAG);
    }

    private boolean isPlayServicesAvailable()
    {
        return b.b.a.b.d.g.a().d(this) == 0;
    }

    private void subscribeToTopics(String token)
    {
        b.b.a.b.g.c pubSub = b.b.a.b.g.c.a (this);
        for (String topic : TOPICS)
            pubSub.a (token, "/topics/" + topic, null);
    }

    @Override
    public void onHandleIntent (Intent intent)
    {
        String token = null;
        PreferenceManager.getDefaultSharedPreferences (this);

        try
        {
            b.b.a.b.h.a_2 instanceID = b.b.a.b.h.a_2.a (this);
            // Any failure here, including in topic subscription, is logged. The callback then
            // gets null, or the token obtained before the failure.
            token = instanceID.a (pendingToken, "GCM", null);

            subscribeToTopics (token);
        }
        catch (Exception ex)
        {
            Log.e (TAG, "GCM registration failed", ex);
        }

        // The callback runs on failure too, receiving null or a token obtained before the failure.
        if (callback != null) callback.onToken (token);
    }

    static public void start (Context context, String token, RegCallback callback)
    {
        // Stored before startService, so onHandleIntent sees the new values.
        if (!TextUtils.isEmpty(token)) pendingToken = token;
        if (callback != null) RegIntentService.callback = callback;

        Intent intent = new Intent(context, RegIntentService.class);
        context.startService(intent);
    }

    public static void dispatchMessage (Bundle data)
    {
        if (callback != null) callback.onMessage (data);

    }

    private void onTokenReceived(String token)
    {

    }
}
