/*
 * Pairs a plugin with one of its executions and that execution's index in the plugin's list.
 */
package com.velrerix.insight.repo.plugin;

public class PluginExecution implements Comparable<PluginExecution> {
	private final DashboardPlugin plugin;

	private final Execution execution;

	private final int instance;

	public PluginExecution(DashboardPlugin plugin, Execution execution,
			int instance) {
		super();
		this.plugin = plugin;
		this.execution = execution;
		this.instance = instance;
	}

	public DashboardPlugin getPlugin() {
		return plugin;
	}

	public int getExecutionInstance() {
		return instance;
	}

	public Execution getExecution() {
		return execution;
	}

	/**
	 * Orders by execution order alone, lower first: orders 25 and 50 give -25.
	 */
	public int compareTo(PluginExecution o) {
		return getExecution().getOrder() - o.getExecution().getOrder();
	}
}
