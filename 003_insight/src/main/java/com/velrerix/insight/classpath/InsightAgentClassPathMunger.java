package com.velrerix.insight.classpath;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.servlet.ServletContext;

/**
 * <P>A class path munger which adds the plugin jars and directories
 * found in the agent plugins directory.</P>
 * 
 *
 */
public class InsightAgentClassPathMunger extends InsightClassPathMunger {
	public InsightAgentClassPathMunger() {
		super();
	}

	/*
	 * @see com.velrerix.insight.classpath.InsightClassPathMunger#getExtraPlugins(javax.servlet.ServletContext)
	 */
	@Override
	protected Collection<File> getExtraPlugins (final ServletContext context) {
		final File				agentPluginsDir=getAgentPluginsDir();
		final Collection<File>	extraPlugins=new LinkedList<File>();
		extraPlugins.addAll(getPluginJars(agentPluginsDir));
		extraPlugins.addAll(getPluginDirectories(agentPluginsDir));
		return extraPlugins;
	}
}
