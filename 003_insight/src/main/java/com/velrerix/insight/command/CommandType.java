package com.velrerix.insight.command;

/**
 * Categories by which commands are grouped.
 */
public enum CommandType {
	/**
	 * Control commands
	 */
	CONTROL,
	/**
	 * command that represent a single metrics, (i.e. RPM)
	 */
	METRICS,
	/**
	 *  command that represent trace, or group of traces
	 */
	TRACES,
	/**
	 * Resource commands and metrics tags associated with resources.
	 */
	RESOURCES,
	/**
	 * resource group old commands
	 */
	RESOURCES_DUP,
	/**
	 * default command
	 */
	UNKNOWN
}
