package com.velrerix.insight.util.system;

import java.util.Map;

/**
 * Merges the properties of several informations: a later one's value replaces an
 * earlier one's for the same name
 */
public class AggregatingSystemInformation extends AbstractSystemInformation {
	private final SystemInformation[] infos;

	public AggregatingSystemInformation(SystemInformation... systemInfos) {
		super("aggregate");
		infos = systemInfos;
	}

	@Override
	public Map<String,String> getProperties(Map<String,String> existing) {
		// Order matters: a later information overwrites names set by an earlier one or already in
		// the map.
		for (SystemInformation info : infos) {
			existing.putAll(info.getProperties());
		}

		return existing;
	}
}
