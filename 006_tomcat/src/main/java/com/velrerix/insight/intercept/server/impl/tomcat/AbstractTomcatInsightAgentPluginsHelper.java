package com.velrerix.insight.intercept.server.impl.tomcat;

import com.velrerix.insight.InsightAgentPluginsHelper;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.apache.catalina.deploy.ApplicationParameter;

/**
 * The plugins helper of the Tomcat container
 */
public abstract class AbstractTomcatInsightAgentPluginsHelper extends InsightAgentPluginsHelper {
    protected AbstractTomcatInsightAgentPluginsHelper() {
        super();
    }

    /**
     * @return The initialization parameters of the application, by name - here those that the
     * servlet context holds
     */
    public Map<String,ApplicationParameter> resolveServletContextParameters(ServletContext context) {
        // A TreeMap keeps the parameters sorted by name; a context with none gives an empty map.
        final Map<String,ApplicationParameter> params = new TreeMap<String,ApplicationParameter>();
        for (String name : Collections.list(context.getInitParameterNames())) {
            final ApplicationParameter param = new ApplicationParameter();
            param.setName(name);
            // The value is the one the context holds at the time of the call.
            param.setValue(context.getInitParameter(name));
            params.put(name, param);
        }
        return params;
    }
}
