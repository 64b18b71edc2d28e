/*
 * SAX handler that collects context-param name/value pairs from /WEB-INF/web.xml, the path passed
 * to the superclass. startElement marks the entry into a context-param and clears the text buffer
 * for param-name or param-value. characters accumulates text only inside those elements within a
 * context-param. endElement stores the collected name or value, and at the close of context-param
 * records the pair with putApplicationParameter. All parse state lives in instance fields, so one
 * instance serves one parse.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.util.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.apache.catalina.deploy.ApplicationParameter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Scans a <code>web.xml</code> file for <code>context-param</code> definitions
 *
 */
public class TomcatWebXmlParser extends ServletParametersXmlParser {
    /**
     * Elements are matched against both localName and qName, so matching works whether or not the
     * parser is namespace aware.
     */
    public static final String  CONTEXT_PARAM_ELEMENT="context-param",
                                PARAM_NAME_ELEMENT="param-name",
                                PARAM_VALUE_ELEMENT="param-value",
                                WEBXML_CONTEXT_PATH = "/WEB-INF/web.xml";
    /**
     * SAX may split one element's text over several characters calls, so text accumulates here. It
     * is cleared at the start and end of each name or value element.
     */
    private final StringBuilder    curValue=new StringBuilder(72);
    /**
     * True from a context-param start tag until its end tag; outside that range, text and end tags
     * are ignored.
     */
    private final AtomicBoolean    readingParam=new AtomicBoolean(false);
    /**
     * Non-null only while inside param-name or param-value, which gates text collection in
     * characters.
     */
    private final AtomicReference<String>    curElement=new AtomicReference<String>(null);
    private final AtomicReference<String>    paramName=new AtomicReference<String>(null),
                                             paramValue=new AtomicReference<String>(null);

    public TomcatWebXmlParser () {
        super(WEBXML_CONTEXT_PATH);
    }

    /*
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (CONTEXT_PARAM_ELEMENT.equals(localName) || CONTEXT_PARAM_ELEMENT.equals(qName)) {
            // getAndSet returns the previous state, so a context-param nested in another logs a
            // warning; parsing then continues with the flag still set.
            if (readingParam.getAndSet(true)) {
                Logger  logger=Logger.getLogger(getClass().getName());
                logger.warning("Recursive context parameter");
            }
        } else if (PARAM_NAME_ELEMENT.equals(localName) || PARAM_NAME_ELEMENT.equals(qName)) {
            curElement.set(PARAM_NAME_ELEMENT);
            curValue.setLength(0);
        } else if (PARAM_VALUE_ELEMENT.equals(localName) || PARAM_VALUE_ELEMENT.equals(qName)) {
            curElement.set(PARAM_VALUE_ELEMENT);
            curValue.setLength(0);
        }
    }

    /*
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException {
        // Name or value elements outside any context-param are ignored here, as they are in
        // characters.
        if (!readingParam.get()) {
            return;
        }

        if (CONTEXT_PARAM_ELEMENT.equals(localName) || CONTEXT_PARAM_ELEMENT.equals(qName)) {
            final String    name=paramName.get(), value=paramValue.get();
            // A pair with an empty name or value is logged and not stored.
            if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value)) {
                Logger  logger=Logger.getLogger(getClass().getName());
                logger.warning("Incomplete context param - name=" + name
                        + "/value=" + value);
            } else {
                // A non-null previous entry means the same name appeared earlier in the file,
                // which is reported as a warning.
                ApplicationParameter    prev=putApplicationParameter(name, value, false);
                if (prev != null) {
                    Logger  logger=Logger.getLogger(getClass().getName());
                    logger.warning("Multiple param values for " + name + ": " + prev + " / " + value);
                }
            }

            // Closing the context-param stops text collection until the next one opens.
            readingParam.set(false);
        } else if (PARAM_NAME_ELEMENT.equals(localName) || PARAM_NAME_ELEMENT.equals(qName)) {
            // Keeps the collected name for the enclosing context-param end tag, then clears the
            // buffer and marker for the next element.
            paramName.set(trimValue(curValue));
            curValue.setLength(0);
            curElement.set(null);
        } else if (PARAM_VALUE_ELEMENT.equals(localName) || PARAM_VALUE_ELEMENT.equals(qName)) {
            paramValue.set(trimValue(curValue));
            curValue.setLength(0);
            curElement.set(null);
        }
    }

    /*
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters (char[] ch, int start, int length) throws SAXException {
        // Zero-length chunks add nothing, so they return early.
        if (length <= 0) {
            return;
        }

        if (!readingParam.get()) {
            return;
        }

        // Whitespace between elements inside a context-param is dropped here, because no name or
        // value element is open.
        if (StringUtil.isEmpty(curElement.get())) {
            return;
        }

        curValue.append(ch, start, length);
    }

}
