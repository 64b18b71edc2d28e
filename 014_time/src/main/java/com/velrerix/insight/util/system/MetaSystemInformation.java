/*
 * Reports the operating system's name, version and architecture, the processor count and the load
 * average, read from the platform OS management bean into the caller's map.
 */
package com.velrerix.insight.util.system;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;

/**
 * The machine the process runs on: its operating system and processors
 */
public class MetaSystemInformation extends AbstractSystemInformation {
	public MetaSystemInformation() {
		super("meta");
	}

	@Override
	public Map<String,String> getProperties(Map<String,String> existing) {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		existing.put("system.os.name", os.getName());
		existing.put("system.os.version", os.getVersion());
		existing.put("system.os.arch", os.getArch());
		// Counts the processors available to the JVM, which may be fewer than the machine has.
		existing.put("system.cpu.count", String.valueOf(os.getAvailableProcessors()));
		// The bean returns a negative value when the load average is unavailable, so this string
		// may be negative.
		existing.put("system.load.average", String.valueOf(os.getSystemLoadAverage()));
		return existing;
	}
}
