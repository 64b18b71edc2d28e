/*
 * Holds the dashboard plugins found in the container and merges their executions for a given
 * context into one list sorted by execution order.
 */
package com.velrerix.insight.repo.plugin;

import com.velrerix.insight.annotation.InsightComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class DashboardPluginRepo {
	private Set<DashboardPlugin> plugins;
	
	public DashboardPluginRepo() {
		plugins = new HashSet<DashboardPlugin>();
	}

	/**
	 * With no plugin beans the set stays empty, and a null argument is ignored.
	 */
	@Autowired(required = false)
	public void setPlugins(Set<DashboardPlugin> plugins) {
		if (plugins != null) {
			this.plugins.addAll(plugins);
		}
	}

	public List<PluginExecution> getExecutions(ExecutionContext ctx) {
		List<PluginExecution> res = new ArrayList<PluginExecution>();
		for (DashboardPlugin p : plugins) {
			Collection<Execution> executions = p.getExecutions(ctx);
			// idx restarts at zero for each plugin and numbers that plugin's executions in the
			// order it returned them.
			int idx = 0;
			for (Execution e : executions) {
			    res.add(new PluginExecution(p,e,idx++));
			}
		}

		Collections.sort(res);

		return res;
	}

}
