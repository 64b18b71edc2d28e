/*
 * Base Spring factory bean that reads a Properties resource and hands it to the subclass to build
 * the bean. The location defaults to a file-system resource named by ConfigUtils' props file.
 * setLocation can replace it before getObject runs.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.spring.ResourceUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public abstract class AbstractPropertyConfigFactoryBean<T> implements FactoryBean<T> {
    protected final Log log=LogFactory.getLog(getClass());

    /**
     * Evaluated when the bean is constructed, so ConfigUtils must be usable by then.
     */
    private Resource location=new FileSystemResource(ConfigUtils.getInstance().getPropsFile());
    protected AbstractPropertyConfigFactoryBean() {
        super();
    }

    public void setLocation (Resource loc) {
        location = loc;
    }

    public Resource getLocation () {
        return location;
    }
    /*
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public T getObject () throws Exception {
        log.info("Reading Spring Insight config: " + location.getDescription());

        Properties prop;
        try {
            prop=ResourceUtil.loadPropertiesFromResource(location);
        } catch(IOException e) {     // in case we can't read the file - fall back to defaults
            // With an empty Properties every lookup misses, so the subclass builds the bean
            // entirely from its defaults.
            prop=new Properties();
            log.error("Failed (" + e.getClass().getSimpleName() + ")"
                    + " to read from " + location + " - using defaults: " + e.getMessage());
        }

        return buildBeanFromProperties(prop);
    }

    protected abstract T buildBeanFromProperties (Properties prop);

    /*
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton () {
        // Spring caches a singleton, so the resource is normally read once per container.
        return true;
    }
}
