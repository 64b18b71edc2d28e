/*
 * Builds this server's ThisServerResource. The key comes from the subclass's server name. The
 * label is fixed once, from properties resolved at build time. The attached resolver recomputes
 * the properties from getSysInfo on every later getProperties call.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ResourcePropertiesFactory;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.system.SystemInformation;

import org.springframework.beans.factory.FactoryBean;

/** Creates the ThisServerResource */
public abstract class AbstractThisServerResourceFactoryBean implements FactoryBean<ThisServerResource> {
    /**
     * The resolver reads this field on each call, not at build time. Replacing the factory
     * therefore also changes what already-built resources return.
     */
    private ResourcePropertiesFactory propFactory=ResourcePropertiesFactory.DEFAULT;

    public void setPropertiesFactory (ResourcePropertiesFactory factory) {
        propFactory = factory;
    }

    /*
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public ThisServerResource getObject () throws Exception {
        // Create the ResourceKey based on the server name
        final ServerName serverName=getServerName();
        final ResourceKey key=serverName.makeKey();
        // The resolver is lazy, so ThisServerResource.getProperties reflects the current system
        // information. The label computed from the next call does not change afterwards.
        final ResourcePropertiesResolver propsResolver=new SysInfoPropertiesResolver(key);

        // The label of the server resource is derived from the resolved properties
        final ResourceProperties props=propsResolver.getProperties();
        final ServerResource server=new ServerResource(key, getLabel(props));
        return new ThisServerResource(server, propsResolver);
    }

    /**
     * An inner, non-static class, so it can reach the enclosing bean's propFactory and getSysInfo
     * on every call.
     */
    private class SysInfoPropertiesResolver implements ResourcePropertiesResolver {
        private ResourceKey key;

        public SysInfoPropertiesResolver(ResourceKey resourceKey) {
            key = resourceKey;
        }

        @Override
        public ResourceProperties getProperties() {
            SystemInformation sysInfo=getSysInfo();
            return propFactory.createPropertiesForThisServer(key, sysInfo);
        }
    }

    /**
     * Called once per getObject, with the properties resolved at that moment.
     */
    public abstract String getLabel (ResourceProperties props);

    public abstract SystemInformation getSysInfo ();

    /*
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<? extends ThisServerResource> getObjectType () {
        return ThisServerResource.class;
    }

    /*
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton () {
        // Spring caches the first ThisServerResource, so getObject normally runs once.
        return true;
    }

    public abstract ServerName getServerName ();
}
