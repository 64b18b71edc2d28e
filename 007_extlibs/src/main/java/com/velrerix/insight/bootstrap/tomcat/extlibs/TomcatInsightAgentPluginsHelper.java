/*
 * Supplies one eagerly created Tomcat plugins helper, which StandardClassLoaderAspect uses for its
 * Insight instance and plugin URLs.
 */
package com.velrerix.insight.bootstrap.tomcat.extlibs;

import com.velrerix.insight.intercept.server.impl.tomcat.AbstractTomcatInsightAgentPluginsHelper;

public class TomcatInsightAgentPluginsHelper extends AbstractTomcatInsightAgentPluginsHelper {
	private TomcatInsightAgentPluginsHelper () {
		super();
	}

	private static final TomcatInsightAgentPluginsHelper	INSTANCE=new TomcatInsightAgentPluginsHelper();
	public static final TomcatInsightAgentPluginsHelper getInstance () {
		return INSTANCE;
	}
}
