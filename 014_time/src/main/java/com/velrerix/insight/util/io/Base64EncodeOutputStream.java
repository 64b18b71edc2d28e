package com.velrerix.insight.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the Base64 encoding of the data to the wrapped stream; closing it writes the final
 * characters (and padding) and closes the wrapped stream.
 */
public class Base64EncodeOutputStream extends FilterOutputStream {
	public Base64EncodeOutputStream (OutputStream out) {
		super(java.util.Base64.getEncoder().wrap(out));
	}

	@Override
	public void write (byte[] b, int off, int len) throws IOException {
		// Passes the array in one call; FilterOutputStream would otherwise write it one byte at a
		// time.
		out.write(b, off, len);
	}
}
