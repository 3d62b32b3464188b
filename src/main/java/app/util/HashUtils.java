package app.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Hashing helpers.
 */
public class HashUtils {

	/** The MD5 digest of the text (UTF-8) as a lower-case hex string, or "" when MD5 is not available. */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
			return ByteStrings.toHex(digest, 0, digest.length);
		} catch (Exception e) {
			return "";
		}
	}
}
