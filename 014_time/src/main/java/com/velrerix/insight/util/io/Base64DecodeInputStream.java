package com.velrerix.insight.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads the data decoded from the Base64 characters of the wrapped stream - line separators and
 * other characters outside the Base64 alphabet are ignored.
 */
public class Base64DecodeInputStream extends FilterInputStream {
	public Base64DecodeInputStream (InputStream in) {
		// The MIME decoder is the one that skips characters outside the Base64 alphabet.
		super(java.util.Base64.getMimeDecoder().wrap(in));
	}
}
