package com.velrerix.insight.util.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ignores all parsing events and resolves every external entity (e.g., a DOCTYPE's DTD) to an
 * empty one, so parsing never fetches remote documents.
 */
public class IgnoringSAXHandler extends DefaultHandler {
	public IgnoringSAXHandler () {
		super();
	}

	/**
	 * Returning null here would let the parser open the system ID itself. The empty source stops
	 * that. A new reader is made per call because a parser consumes it.
	 */
	@Override
	public InputSource resolveEntity (String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
