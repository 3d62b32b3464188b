/*
 * Handles push messaging callbacks: registration and unregistration update the
 * registered-on-server flag through GCMRegistrar and notify the static listener, while incoming
 * messages become UiManager events. Messages are acted on only while push is enabled in the
 * application's rms settings.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Receives push messages and forwards them to UiManager. Registration changes are reported to a
 * single static listener.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Only one listener is kept; setListener replaces it and passing null turns notifications off.
	 */
	static NetworkEventListener listener = null;
	
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}
	
	public static void setListener(NetworkEventListener olistner)
	{
		listener = olistner;
	}

	public static void notifyListener(final boolean gcm_error)
	{
		if (listener != null)
		{
			// The first argument is always true; only the error flag varies.
			listener.onPushStatusChanged(true, gcm_error);
		}
	}
	
	@Override
	protected final void b(final Context context, final String registrationId)
	{
		GCMRegistrar.setRegisteredOnServer(context, true);

		notifyListener(false);
	}

	@Override
	protected final void c(final Context context, final String registrationId)
	{
		// The flag is cleared only when GCMRegistrar.j returns true; the listener is told in
		// either case.
		if (GCMRegistrar.j(context))
		{
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
		
		notifyListener(false);
	}

	@Override
	public final void c()
	{

	}
	
	@Override
	protected final void a(final Intent intent)
	{
		final BraroTec braroTec = (BraroTec)getApplication();

		if (braroTec.getRms().dynamicinfo.isPushEnabled())
		{
			// The type extra picks the action, compared without case; a missing or unknown type is
			// ignored.
			final String type = intent.getStringExtra("type");
			
			if (type != null)
			{
				String message = intent.getStringExtra("message");
				
				if (type.compareToIgnoreCase("start") == 0)
				{
					// A start message without text posts event 264 with an empty string.
					if (message == null)
					{
						message = "";
					}
					
					UiManager.getInstance().postEvent(264, message);
				}
				else if (type.compareToIgnoreCase("call") == 0)
				{
					if (message != null)
					{
						// State 1 when both password and cookie are empty, else 6; event 262 is
						// posted only for a cookie longer than two characters, so a one- or
						// two-character cookie sets state 6 but posts nothing.
						if ((braroTec.getRms().getPassword().length() == 0) && (braroTec.getRms().getCookie().length() == 0))
						{
							UiManager.getInstance().setState(1);
						}
						else
						{
							UiManager.getInstance().setState(6);
						}
						
						if (braroTec.getRms().getCookie().length() > 2)
						{
							UiManager.getInstance().postCallEvent(262, message);							
						}
					}
				}
			}
		}
	}

	@Override
	protected final void a()
	{
		UiManager.getInstance().postEvent(-1, "");
	}

	@Override
	protected final boolean onRecoverableError(final Context context, final String errorId)
	{
		return super.onRecoverableError(context, errorId);
	}
}
