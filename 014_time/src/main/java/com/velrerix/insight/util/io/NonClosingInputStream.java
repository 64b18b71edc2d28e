package com.velrerix.insight.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Leaves the wrapped stream open when closed
 */
public class NonClosingInputStream extends FilterInputStream {
	public NonClosingInputStream (InputStream in) {
		super(in);
	}

	/**
	 * Reads after close still reach the wrapped stream, since nothing marks this one closed.
	 */
	@Override
	public void close () {
		// the wrapped stream is closed by its owner
	}
}
