package com.velrerix.insight.util.props;

public interface PropertySource {
	/**
	 * @param name Property name
	 * @return The property value - {@code null} if not set
	 */
	String getProperty(String name);

	/**
	 * Only null falls back; an empty value is returned as it is.
	 */
	default String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return (value == null) ? defaultValue : value;
	}
}
