package com.velrerix.insight.util.io;

import java.nio.charset.StandardCharsets;

/**
 * Standard (RFC 4648) Base64 encoding
 */
public final class Base64 {
	private Base64 () {
		throw new UnsupportedOperationException("No instance");
	}

	public static String encodeToString (byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @return The Base64 encoding of the string's UTF-8 bytes
	 */
	public static String encode (String s) {
		return encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException If the string is not valid Base64
	 */
	public static byte[] decodeToBytes (String s) {
		// The basic decoder rejects line breaks and other characters outside the alphabet;
		// Base64DecodeInputStream is the lenient one.
		return java.util.Base64.getDecoder().decode(s);
	}
}
