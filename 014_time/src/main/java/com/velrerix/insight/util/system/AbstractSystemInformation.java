package com.velrerix.insight.util.system;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractSystemInformation implements SystemInformation {
	private final String name;

	/**
	 * @param name Describes the information - used by {@link #toString()}
	 */
	protected AbstractSystemInformation(String name) {
		this.name = name;
	}

	/**
	 * @return The properties sorted by name
	 */
	@Override
	public Map<String,String> getProperties() {
		// A new TreeMap on each call, so every caller gets its own sorted map to change.
		return getProperties(new TreeMap<String,String>());
	}

	/**
	 * @param existing The map to add this information's properties to - replacing
	 * values it already has for the same names
	 * @return The map with the properties
	 */
	public abstract Map<String,String> getProperties(Map<String,String> existing);

	/**
	 * Appends a &quot;name=value&quot; line for each property
	 */
	public <A extends Appendable> A appendProperties(A sb) throws IOException {
		for (Map.Entry<String,String> e : getProperties().entrySet()) {
			// A null value is appended as "null"; names and values are not escaped.
			sb.append(e.getKey()).append('=').append(e.getValue()).append(System.lineSeparator());
		}

		return sb;
	}

	@Override
	public String toString() {
		return name;
	}
}
