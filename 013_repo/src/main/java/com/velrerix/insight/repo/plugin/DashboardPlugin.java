/*
 * Base for dashboard plugins: subclasses must supply a descriptor, and unless they override it a
 * plugin contributes no executions in any context.
 */
package com.velrerix.insight.repo.plugin;

import com.velrerix.insight.intercept.plugin.PluginDescriptor;

import java.util.Collections;
import java.util.List;

public abstract class DashboardPlugin {
	public DashboardPlugin() {
		super();
	}

	abstract public PluginDescriptor getDescriptor();

	public List<Execution> getExecutions(@SuppressWarnings("unused")
										 ExecutionContext context) {
		return Collections.emptyList();
	}
}
