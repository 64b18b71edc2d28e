package com.velrerix.insight.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Only flushes the wrapped stream when closed, leaving it open
 */
public class NonClosingOutputStream extends FilterOutputStream {
	public NonClosingOutputStream (OutputStream out) {
		super(out);
	}

	@Override
	public void write (byte[] b, int off, int len) throws IOException {
		// Passes the array in one call instead of FilterOutputStream's byte-by-byte loop.
		out.write(b, off, len);
	}

	@Override
	public void close () throws IOException {
		flush();
	}
}
