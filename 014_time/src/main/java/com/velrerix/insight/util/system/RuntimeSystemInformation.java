/*
 * Adds facts about the running JVM process to a map the caller supplies: its process id, the heap
 * limit and usage reported by Runtime, and the working directory. The single shared instance comes
 * from getInstance, and getProperties returns the same map it was given.
 */
package com.velrerix.insight.util.system;

import java.util.Map;

/**
 * The JVM process: its id, memory and working directory
 */
public class RuntimeSystemInformation extends AbstractSystemInformation {
	private static final RuntimeSystemInformation INSTANCE = new RuntimeSystemInformation();

	public static RuntimeSystemInformation getInstance() {
		return INSTANCE;
	}

	private RuntimeSystemInformation() {
		super("runtime");
	}

	@Override
	public Map<String,String> getProperties(Map<String,String> existing) {
		Runtime rt = Runtime.getRuntime();
		existing.put("java.pid", String.valueOf(ProcessHandle.current().pid()));
		existing.put("java.maxMemory", String.valueOf(rt.maxMemory()));
		existing.put("java.totalMemory", String.valueOf(rt.totalMemory()));
		existing.put("java.freeMemory", String.valueOf(rt.freeMemory()));
		existing.put("pwd", System.getProperty("user.dir"));
		return existing;
	}
}
