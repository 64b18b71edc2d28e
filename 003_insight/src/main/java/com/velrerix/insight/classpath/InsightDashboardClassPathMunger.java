/*
 * Adds jar files and directories from the dashboard plugins directory to the class path, followed
 * by everything the agent munger contributes. Duplicates are left to addPluginsToLoader, which
 * skips URLs the loader already has.
 */
package com.velrerix.insight.classpath;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.servlet.ServletContext;

public class InsightDashboardClassPathMunger extends InsightAgentClassPathMunger {
	public InsightDashboardClassPathMunger() {
		super();
	}

	/*
	 * @see com.velrerix.insight.classpath.InsightAgentClassPathMunger#getExtraPlugins(javax.servlet.ServletContext)
	 */
	@Override
	protected Collection<File> getExtraPlugins(final ServletContext context) {
		final File				dashboardPluginsDir=getDashboardPluginDir();
		final Collection<File>	extraPlugins=new LinkedList<File>();
		extraPlugins.addAll(getPluginJars(dashboardPluginsDir));
		extraPlugins.addAll(getPluginDirectories(dashboardPluginsDir));
		// The agent plugins come after the dashboard ones, so the dashboard entries are added to
		// the loader first.
		extraPlugins.addAll(super.getExtraPlugins(context));
		return extraPlugins;
	}
}
