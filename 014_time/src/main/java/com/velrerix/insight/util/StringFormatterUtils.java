package com.velrerix.insight.util;

import java.util.Arrays;

public final class StringFormatterUtils {
	public static final String EOL=System.lineSeparator();

	private StringFormatterUtils () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The object's string form - arrays show their elements, {@code null} gives "null",
	 * and a failing {@code toString()} gives the class name and identity hash code
	 */
	public static String formatObject (Object o) {
		try {
			// Wrapping in a one-element array lets deepToString expand nested arrays; the
			// surrounding brackets it adds are cut off.
			String	s=Arrays.deepToString(new Object[] { o });
			return s.substring(1, s.length() - 1);
		} catch(RuntimeException e) {
			// o is not null here, since deepToString formats null without calling toString.
			return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
		}
	}

	/**
	 * @param upperCase Whether to use the uppercase HEX digits
	 * @param b The value to format
	 * @param buf Receives the high nibble digit at index 0 and the low one at index 1
	 */
	public static void formatAsHexBytes (boolean upperCase, byte b, byte[] buf) {
		// Masking after the shift drops the sign extension: 0xF0 shifted gives -1, masked 15.
		buf[0] = (byte) toHexDigit(upperCase, (b >> 4) & 0x0F);
		buf[1] = (byte) toHexDigit(upperCase, b & 0x0F);
	}

	private static char toHexDigit (boolean upperCase, int nibble) {
		// forDigit gives lowercase letters for 10-15.
		char	c=Character.forDigit(nibble, 16);
		return upperCase ? Character.toUpperCase(c) : c;
	}

	/**
	 * @return The byte value of the two HEX digits (either case)
	 * @throws NumberFormatException If either is not a HEX digit
	 */
	public static byte decodeHexBytes (byte hi, byte lo) {
		return (byte) ((decodeHexDigit(hi) << 4) | decodeHexDigit(lo));
	}

	private static int decodeHexDigit (byte digit) {
		// Treats the byte as unsigned (0-255) so bytes above 127 are not passed as negative
		// values.
		int	value=Character.digit(digit & 0xFF, 16);
		if (value < 0) {
			throw new NumberFormatException("Bad HEX digit: " + (char) digit);
		}
		return value;
	}
}
