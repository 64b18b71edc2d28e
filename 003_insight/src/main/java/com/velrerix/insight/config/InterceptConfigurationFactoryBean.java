/*
 * Registers a Spring factory bean named interceptConfig that exposes the object returned by
 * InterceptConfiguration.getInstance() to the container.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.intercept.InterceptConfiguration;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

@Component("interceptConfig")
public class InterceptConfigurationFactoryBean implements FactoryBean<InterceptConfiguration> {

	/**
     * Returns the singleton instance
     */
    public InterceptConfiguration getObject() throws Exception {
    	return InterceptConfiguration.getInstance();
    }
    
    public Class<InterceptConfiguration> getObjectType() {
        return InterceptConfiguration.class;
    }

    /**
     * Returning true lets Spring cache the object from getObject and inject that same instance
     * everywhere.
     */
    public boolean isSingleton() {
        return true;
    }

}
