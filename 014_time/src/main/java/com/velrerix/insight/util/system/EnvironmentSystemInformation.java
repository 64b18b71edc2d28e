/*
 * Exposes the process environment both as a named property source and as system information,
 * through one shared instance.
 */
package com.velrerix.insight.util.system;

import com.velrerix.insight.util.props.NamedPropertySource;

import java.util.Collection;
import java.util.Map;

/**
 * The process's environment variables
 */
public class EnvironmentSystemInformation extends AbstractSystemInformation implements NamedPropertySource {
	private static final EnvironmentSystemInformation INSTANCE = new EnvironmentSystemInformation();

	public static EnvironmentSystemInformation getInstance() {
		return INSTANCE;
	}

	/**
	 * Private, so callers use getInstance.
	 */
	private EnvironmentSystemInformation() {
		super("environment");
	}

	@Override
	public String getProperty(String name) {
		// An unset variable yields null here.
		return System.getenv(name);
	}

	@Override
	public Collection<String> getPropertyNames() {
		return System.getenv().keySet();
	}

	@Override
	public Map<String,String> getProperties(Map<String,String> existing) {
		// Environment values replace existing entries that have the same names; other entries
		// stay.
		existing.putAll(System.getenv());
		return existing;
	}
}
