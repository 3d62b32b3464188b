/*
 * Extends b.b.a.a.a_2 with GcmHelper.SENDER_ID and forwards its overrides to GcmHelper. The Intent
 * overload of a passes the intent to handleMessage, and c passes the registration id to
 * onRegistered. d calls unregister only when b.b.a.a.d.j(context) returns true. b returns the
 * superclass result, and the remaining two overloads of a do nothing.
 */
package app.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmIntentService extends b.b.a.a.a_2
{
	private static final String TAG = "GCMIntentService";

	public GcmIntentService()
	{
		super(GcmHelper.SENDER_ID);
	}

	@Override
	public void a (Context context, Intent intent)
	{
		GcmHelper.handleMessage (context, intent);
    }

	@Override
	public boolean b(Context context, String errorId)
	{
        return super.b(context, errorId);
    }

	@Override
	public void c(Context context, String regId)
	{
        GcmHelper.onRegistered (context, regId);
	}

	@Override
	public void d(Context context, String registrationId)
	{
		if (b.b.a.a.d.j(context))
		{
			GcmHelper.unregister(context);
		}
	}

	@Override
	public void a(Context context, String errorId)
	{
	}

	@Override
    public void a (Context context, int total)
    {
    }
}
