package app.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.session.SettingsManager;
import app.util.AppUtils;
import app.util.ByteStrings;
import app.util.NotificationHelper;
import b.b.a.b.d.k;

import com.brarotec.android.MainApplication;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.io.IOException;

public final class GcmHelper
{
	private static final String TAG = "GCMHelper";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Starts at a random non-negative value, and each sent message takes the next id.
     */
    private static long     nextMessageId = ByteStrings.randomLong(0L, Long.MAX_VALUE);

    /**
     * Cleared when registration falls back to the legacy path. It is stored with every token
     * update.
     */
    private static boolean  gcmEnabled = true;

    private static b.b.a.b.g.f instanceId = null;


	/**
     *   Is GCM enabled.
     */
    static public boolean isEnabled()
	{
		return gcmEnabled;
	}

	/**
	 * Reads the same flag as isEnabled.
	 */
	public static boolean isActive()
	{
		return gcmEnabled;
	}

	/**
	 * Determine if Google Play services is installed on the device..
	 */
	public static boolean isPlayServicesAvailable(Context context)
	{
        return checkPlayServices(context);
	}


	/**
	 *   The caller must check isPlayServicesAvailable() before calling this function.
     */
	static public String fetchToken(Context context)
	{
        return fetchInstanceToken (context);
	}

	static public String fetchTokenLegacy (Context context)
    {
        return registerLegacy(context);
    }

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	static public boolean checkPlayServices(Context context)
	{
		// Any non-zero result code counts as unavailable.
		final int resultCode = k.g(context);
		if (resultCode != 0)
		{
			k.c(resultCode);
			return false;
		}
		return true;
	}

    /**
     *   Register in background
     */
    static public void registerInBackground (final Context context)
    {
        // Messages of the listener path and the tokens it fetches go to this class's handlers.
        RegIntentService.start (context, SENDER_ID, new RegIntentService.RegCallback() {
            @Override
            public void onToken (String token)
            {
                if (!TextUtils.isEmpty(token)) onRegistered (context, token);
            }

            @Override
            public void onMessage (Bundle messageInfo)
            {
                handleMessage (context, new Intent().putExtras(messageInfo));
            }
        });

        // Fetching a token blocks, so it runs on its own thread and the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                String token;
                // Falls back to legacy registration, and marks GCM disabled, when audio sessions
                // are unsupported or Play services is missing.
                if (AppUtils.supportsAudioSession() && GcmHelper.isPlayServicesAvailable(context))
                    token = fetchToken(context);
                else
                {
                    setEnabled (false);
                    token = fetchTokenLegacy(context);
                }

                // A null or empty token is not stored, so the token saved earlier stays.
                if (!TextUtils.isEmpty(token))
                    SettingsManager.setGcmToken (token, GcmHelper.isEnabled());
            }
        }).start();
    }

	static public void unregister(Context context)
	{
		b.b.a.a.d.a(context, false);
		// Clears the stored token and keeps the current enabled flag.
		SettingsManager.setGcmToken (null, GcmHelper.isEnabled());
	}

	static public boolean setEnabled (boolean enable)
	{
		gcmEnabled = enable;
		return gcmEnabled;
	}

    /**
     * Register the device through the legacy GCM registrar.
     *
     * @param context - The application context
     * @return String registrationId, or null if GCM is not supported
     */
    static public String registerLegacy(Context context)
    {
        String registrationId = null;
        try
        {
            b.b.a.a.d.a(context);
            b.b.a.a.d.b(context);
        }
        catch (Exception e)
        {
            // When the device checks throw, registration is not attempted.
            return null;
        }
        b.b.a.a.d.b(context, SENDER_ID);
        registrationId = b.b.a.a.d.g (context);

        return registrationId;
    }

	static public void sendTokenRequest()
    {
        Bundle bundle = new Bundle();
        bundle.putString("op", "gcmtoken");
        sendMessage(bundle);
    }

    /*
	    Registers with Google Cloud Messaging and keeps the client for sending messages
     */
    static public String fetchInstanceToken(final Context context)
    {
        // Returns an empty string on failure, which registerInBackground treats the same as no
        // token.
        String token = "";
        try
        {
            instanceId = b.b.a.b.g.f.a (context);
            token = instanceId.a(SENDER_ID);
        }
        catch (Exception ex)
        {
        }
        return token;
    }

    static public void sendMessage (Bundle message)
    {
        // Messages are dropped until fetchInstanceToken has set instanceId.
        if (instanceId == null) return;

        try
        {
            message.putString("cookie", SettingsManager.getCookie());
            // Uses the current value, then advances the counter for the next message.
            String id = Long.toString(nextMessageId++);
            String registrationId = SENDER_ID + "@gcm.googleapis.com";
            instanceId.a(registrationId, id, message);
        }
        catch (IOException ex)
        {
        }
    }

	/**
	 * Called when the device has been registered.
	 */
	static public boolean onRegistered (Context context, final String regId)
	{
		b.b.a.a.d.a(context, true);
		SettingsManager.setGcmToken (regId, GcmHelper.isEnabled());
		return true;
	}

	/**
	 * Handles incoming message from GCM.
	 * @param context to use for various routines.
	 * @param intent received from GCM to process.
	 */
	static public void handleMessage (Context context, Intent intent)
	{
        Bundle    dataBundle = intent.getExtras();
        String author    = dataBundle.getString("type");

        // Messages without a "type" extra are ignored.
        if (author == null) return;

        if (author.equals("login"))
        {
            BraroTecAPI.getInstance().login(0, 0, null);
        }
        else if (author.equals ("location"))
        {
			// Location messages are ignored.
			return;
        }
        else if (author.equals ("notify"))
        {
            // Notification
			String title = dataBundle.getString("title");
            String message = dataBundle.getString("message");
            String subtext = dataBundle.getString("subtext");
            String notificationType = dataBundle.getString("action");

            // Uses the application context rather than the one passed in.
            NotificationHelper.showNotification(MainApplication.getAppContext(), notificationType, title, message, subtext);
        }
        else
        {
        }
	}
}
