/*
 * Reads servlet application parameters from an XML resource into a map of ApplicationParameter
 * entries sorted by name, with this object acting as the SAX handler. A subclass passes the
 * resource path to the constructor and calls putApplicationParameter from its SAX callbacks.
 * readServletParams takes the path resolved against a ServletContext, a URL or a stream, runs the
 * parser and returns the collected map. The map belongs to the instance and is never cleared, so a
 * second read on the same object adds to what the first one stored.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.xml.IgnoringSAXHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.deploy.ApplicationParameter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ServletParametersXmlParser extends IgnoringSAXHandler {
	/**
	 * Callers get this same map instance, so later puts or reads also change any map returned
	 * earlier.
	 */
	private final Map<String,ApplicationParameter> paramsMap=new TreeMap<String,ApplicationParameter>();
	protected final String resourceName;

	protected ServletParametersXmlParser(String xmlResource) {
		// Rejecting a null or empty path here means getXmlFileURL never asks the context for an
		// empty resource.
		if (StringUtil.isEmpty(xmlResource)) {
			throw new IllegalStateException("No XML resource path specified");
		}
		resourceName = xmlResource;
	}

	/**
	 * Returns the entry previously stored under the name, or null. An empty value removes the name
	 * instead of storing it, so a later empty value cancels an earlier one. The description
	 * records the concrete subclass's simple name as the source of the entry.
	 */
	protected ApplicationParameter putApplicationParameter(String name, String value, boolean override) {
		// A missing name is only logged and returns null, the same result as a first insertion.
		if (StringUtil.isEmpty(name)) {
			Logger	logger = Logger.getLogger(getClass().getName());
			logger.warning("putApplicationParameter(" + name + ")[" + value + "] no name");
			return null;
		}
		if (StringUtil.isEmpty(value)) {
			return paramsMap.remove(name);
		} else {
			ApplicationParameter	param = new ApplicationParameter();
			param.setName(name);
			param.setDescription(getClass().getSimpleName());
			param.setValue(value);
			param.setOverride(override);
			return paramsMap.put(name, param);
		}
	}

	protected String trimValue(StringBuilder value) {
		// A null or empty builder gives an empty string without calling toString.
		return StringUtil.isEmpty(value) ? "" : trimValue(value.toString());
	}

	/**
	 * Example: "\tfoo\n bar\r" becomes "foo  bar"; runs of inner whitespace are not collapsed, and
	 * null or empty input gives "".
	 */
	protected String trimValue(String value) {
		if (StringUtil.isEmpty(value)) {
			return "";
		}

		//  turn tabs/newlines into spaces, then trim both ends
		return value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
	}

	public final Map<String, ApplicationParameter> readServletParams (
			final ServletContext context)
	throws MalformedURLException, ParserConfigurationException, SAXException, IOException {
		return readServletParams(getXmlFileURL(context));
	}

	public URL getXmlFileURL (final ServletContext context)
	throws MalformedURLException {
		// getResource gives null when no resource exists at the path, and the URL overload turns
		// that into an empty map; the method can be overridden to find the file somewhere else.
		return context.getResource(resourceName);
	}

	public final Map<String, ApplicationParameter> readServletParams (
					final URL url)
			throws ParserConfigurationException, SAXException, IOException {
		if (null == url) {
			// A missing resource is not an error: the caller gets an immutable empty map rather
			// than the instance map.
			return Collections.emptyMap();
		}

		// The stream is opened here and closed in finally, even when parsing throws; the stream
		// overload does not close the stream it receives.
		final InputStream in = url.openStream();
		try {
			return readServletParams(in);
		} finally {
			in.close();
		}
	}

	public final Map<String, ApplicationParameter> readServletParams (
					final InputStream stream)
			throws ParserConfigurationException, SAXException, IOException {
		if (null == stream) {
			throw new FileNotFoundException("No input stream");
		}

		final SAXParserFactory	factory = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX report localName, which a subclass can compare against
		// element names.
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		final SAXParser			parser = factory.newSAXParser();
		final InputSource		in = new InputSource(stream);
		// The callbacks on this handler fill paramsMap during parsing, and the map is returned
		// only after the whole document has been read.
		parser.parse(in, this);
		return paramsMap;
	}
}
