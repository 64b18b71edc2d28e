/*
 * Describes the "health" dashboard plugin, reporting the injected dashboard version's string and
 * placing the plugin in the config body script area.
 */
package com.velrerix.insight.dashboard.plugins.health;

import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.repo.plugin.ExecutionContextArea;
import com.velrerix.insight.repo.plugin.UIDashboardPlugin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public class HealthDashboardPlugin extends UIDashboardPlugin {
    private final InsightVersion dashVersion;

    /**
     * Spring injects the bean qualified as "insightDashboardVersion", and the application context
     * is handed to the superclass.
     */
    @Autowired
	public HealthDashboardPlugin(@Qualifier("insightDashboardVersion") InsightVersion version, ApplicationContext appContext) {
	    super(appContext);
	    dashVersion = version;
    }

	@Override
    public PluginDescriptor getDescriptor() {
	    // A new descriptor is built on every call, reading the version string at that time.
	    return new PluginDescriptor("health", dashVersion.getVersionString(), "examplevendor", "http://vendor.example/insight");
	}

	@Override
    protected ExecutionContextArea getContextArea() {
	    return ExecutionContextArea.CONFIG_BODY_SCRIPT;
    }
}
