package com.velrerix.insight.agent.dispatch.transport.impl.jmx;

import com.velrerix.insight.util.StringUtil;

import java.net.URI;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The parts of a JMX transport URI - e.g.
 * {@code jmx://localhost?mbeanName='insight.agent:type=transport,flavor=jmx'&attribute='listener'}:
 * the name of the receiver's MBean, the attribute through which the two ends link and, optionally,
 * {@code agentId} - the id of the MBean server holding the receiver (all the servers of the JVM if
 * not given). Values may be quoted with single quotes.
 */
public class JmxTransportConfig {
	private final String agentId, attributeName;
	private final ObjectName mbeanName;

	public JmxTransportConfig(URI uri) {
		Map<String,String> params = StringUtil.parseURIQuery(uri);
		// A missing parameter stays null.
		agentId = unquote(params.get("agentId"));
		attributeName = unquote(params.get("attribute"));
		String name = unquote(params.get("mbeanName"));
		try {
			// A missing or empty mbeanName gives null, which makes isValid() false; a malformed
			// one fails the construction.
			mbeanName = StringUtil.isEmpty(name) ? null : new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Bad MBean name in " + uri + ": " + e.getMessage(), e);
		}
	}

	private static String unquote(String value) {
		// Strips one pair of single quotes: "'listener'" gives "listener"; a lone "'" is too short
		// and stays as is.
		if ((value != null) && (value.length() >= 2) && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	public String getAgentId() {
		return agentId;
	}

	public ObjectName getMbeanName() {
		return mbeanName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public boolean isValid() {
		return (mbeanName != null) && !StringUtil.isEmpty(attributeName);
	}

	@Override
	public String toString() {
		// e.g. "insight.agent:type=transport,flavor=jmx[listener]", with "@" and the id added only
		// when agentId was given.
		return mbeanName + "[" + attributeName + "]" + ((agentId == null) ? "" : ("@" + agentId));
	}
}
