/*
 * Shared GCM constants: the registration state and result enums, the intent action names, and a
 * one-day span in milliseconds.
 */
package app.gcm;

public interface GcmConstants
{
	public enum RegistrationState
	{
		REGISTERED,
		UNREGISTERED
	};

	public enum RegistrationResult
	{
		REGISTRATION_FAILED,
		REGISTRATION_SUCCEEDED,
		UNREGISTRATION_SUCCEEDED,
		UNREGISTRATION_FAILED
	};

	String PACKAGE_GCM = "com.brarotec.android.gcm";

	String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	String ACTION_REGISTRATION_FALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

	String ACTION_ECHO = PACKAGE_GCM + ".ECHO";

	/**
	 * 1000*60*60*24 = 86,400,000, worked out in int arithmetic, which it fits, then widened to
	 * long.
	 */
	long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

}
