/*
 * Reads Parameter elements from a web application's /META-INF/context.xml into the base parser's
 * map. Each element needs a non-blank name and value after trimming, otherwise it is ignored.
 * override defaults to true when it is absent and otherwise follows Boolean.parseBoolean, so any
 * text other than "true" in any letter case means false. A repeated name replaces the earlier
 * entry and logs both the previous entry and the new value.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.util.StringUtil;

import java.util.logging.Logger;

import org.apache.catalina.deploy.ApplicationParameter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TomcatContextXmlParser extends ServletParametersXmlParser {
	public static final String	PARAMETER_ELEM_NAME="Parameter", NAME_ATTR="name",
								VALUE_ATTR="value", OVERRIDE_ATTR="override";
	public static final String CONTEXTXML_CONTEXT_PATH = "/META-INF/context.xml";

	public TomcatContextXmlParser () {
		super(CONTEXTXML_CONTEXT_PATH);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		// Checking both names matches whether the parser reports a local name or only a qualified
		// name.
		if (PARAMETER_ELEM_NAME.equals(localName) || PARAMETER_ELEM_NAME.equals(qName)) {
			final String	name=trimValue(attrs.getValue(NAME_ATTR)),
							value=trimValue(attrs.getValue(VALUE_ATTR));
			if ((StringUtil.isEmpty(name)) || (StringUtil.isEmpty(value))) {
				return;
			}

			final String	overrideValue=trimValue(attrs.getValue(OVERRIDE_ATTR));
			final boolean	override=(StringUtil.isEmpty(overrideValue)) ? true : Boolean.parseBoolean(overrideValue);
			final ApplicationParameter	prev=putApplicationParameter(name, value, override);
			if (prev != null) {
				final Logger	logger=Logger.getLogger(getClass().getName());
				logger.warning("Multiple param values for " + name + ": " + prev + " / " + value);
			}
		}
	}
}
