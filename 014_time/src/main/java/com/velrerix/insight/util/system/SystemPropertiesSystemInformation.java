/*
 * Reads the JVM's system properties afresh on every call and serves them two ways: as a named
 * property source, giving one value by name or the set of names, and as system information.
 * getProperties copies them into the caller's map through PropertiesUtil.toPropertiesMap, passing
 * this object as the source. The one shared instance is reached through getInstance.
 */
package com.velrerix.insight.util.system;

import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.util.Collection;
import java.util.Map;

/**
 * A live view of the JVM's system properties
 */
public class SystemPropertiesSystemInformation extends AbstractSystemInformation implements NamedPropertySource {
	private static final SystemPropertiesSystemInformation INSTANCE = new SystemPropertiesSystemInformation();

	public static SystemPropertiesSystemInformation getInstance() {
		return INSTANCE;
	}

	private SystemPropertiesSystemInformation() {
		super("system properties");
	}

	@Override
	public String getProperty(String name) {
		return System.getProperty(name);
	}

	@Override
	public Collection<String> getPropertyNames() {
		return System.getProperties().stringPropertyNames();
	}

	@Override
	public Map<String,String> getProperties(Map<String,String> existing) {
		existing.putAll(PropertiesUtil.toPropertiesMap(this));
		return existing;
	}
}
