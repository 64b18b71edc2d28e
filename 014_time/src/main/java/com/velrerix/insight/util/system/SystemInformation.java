package com.velrerix.insight.util.system;

import java.util.Map;

/**
 * Describes the system (machine, process, environment...) as named values
 */
public interface SystemInformation {
	/**
	 * Names mapped to their values, all as strings.
	 */
	Map<String,String> getProperties();
}
