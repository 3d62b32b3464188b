package app.util;

import java.util.Random;

/**
 * Conversions between bytes, hex strings and numbers.
 */
public class ByteStrings {

	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final Random random = new Random();

	/** The bytes buffer[offset .. offset+length) as a lower-case hex string. */
	public static String toHex(byte[] buffer, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length && i < buffer.length; i++) {
			sb.append(HEX[(buffer[i] >> 4) & 0xf]).append(HEX[buffer[i] & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * Reads count bytes (at most 4), starting at byte offset, from a hex string as a big-endian int.
	 * Bytes past the end of the string count as 0.
	 */
	public static int toInt(String hex, int offset, int count) {
		int value = 0;
		for (int i = offset; i < offset + count; i++) {
			int b = 0;
			if (hex != null && 2 * i + 2 <= hex.length())
				b = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			value = (value << 8) | b;
		}
		return value;
	}

	/** A random long in [min, max). */
	public static long randomLong(long min, long max) {
		long range = max - min;
		if (range <= 0)
			return min;
		return min + (random.nextLong() & Long.MAX_VALUE) % range;
	}

	/** Pads a one-digit number to two digits, e.g. "5" gives "05". */
	public static String zeroPad(String digits) {
		return digits.length() < 2 ? "0" + digits : digits;
	}
}
