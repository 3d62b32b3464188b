package app.util;

import android.util.Log;

/**
 * The app's one logger: small string-building helpers for log and display texts, and log calls
 * that go to android.util.Log.
 */
public final class Logger {

	public static final String TAG = "BraroTec";

	private Logger() {
	}

	/** A new builder holding the given text. */
	public static StringBuilder builder(String text) {
		return new StringBuilder(text);
	}

	/** A new builder holding both texts. */
	public static StringBuilder builder(String text, String more) {
		return new StringBuilder(text).append(more);
	}

	public static StringBuilder builderOf(String text, String more) {
		return builder(text, more);
	}

	public static StringBuilder begin(String text) {
		return builder(text);
	}

	public static StringBuilder message(String text) {
		return builder(text);
	}

	public static StringBuilder wrap(String text) {
		return builder(text);
	}

	public static StringBuilder newBuilder(String text) {
		return builder(text);
	}

	public static StringBuilder buffer(String text) {
		return builder(text);
	}

	/** The two values as one string. */
	public static String concat(Object first, Object second) {
		return String.valueOf(first) + second;
	}

	/** The values as one string, in order. */
	public static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	/** Logs a message followed by a value. */
	public static void log(String message, Object value) {
		Log.d(TAG, message + value);
	}

	/** Logs an exception after the message that the builder holds. */
	public static void log(Throwable e, StringBuilder message) {
		Log.e(TAG, message.append(e.getMessage()).toString(), e);
	}

	public static void logError(Throwable e, StringBuilder message) {
		log(e, message);
	}

	public static void appendException(Throwable e, StringBuilder message) {
		log(e, message);
	}

	public static void appendMessage(Throwable e, StringBuilder message) {
		log(e, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
