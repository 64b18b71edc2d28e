/*
 * Spring factory bean that builds an InsightConfig from the properties the base class loads. It
 * logs each excluded trace path, then stamps the config with a ServerResource for the server
 * identity that the subclass supplies.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ServerResource;

import java.util.Properties;

public abstract class AbstractInsightConfigFactoryBean extends AbstractPropertyConfigFactoryBean<InsightConfig> {
    protected AbstractInsightConfigFactoryBean() {
        super();
    }

    /*
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<?> getObjectType () {
        return InsightConfig.class;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.config.AbstractPropertyConfigFactoryBean#buildBeanFromProperties(java.util.Properties)
     */
    @Override
    protected InsightConfig buildBeanFromProperties (Properties props) {
        InsightConfig config=new InsightConfig(props);
        for (String path : config.getExcludeTraceByPath()) {
            log.info("excluding path: " + path);
        }
        
        final ServerName serverName=getServerName();
        // getServerName is called once per build. Its key and name become thisServer, which the
        // properties constructor never sets.
        config.setThisServer(new ServerResource(serverName.makeKey(), serverName.getName()));
        return config;
    }

    protected abstract ServerName getServerName ();
}
