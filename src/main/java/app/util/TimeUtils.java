package app.util;

/**
 * Time helpers.
 */
public class TimeUtils {

	/** The current time in milliseconds, as AppUtils.now(). */
	public static long now() {
		return AppUtils.now();
	}
}
