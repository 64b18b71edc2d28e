/*
 * Publishes resources as JMX beans on the injected MBeanServer and removes them again. Once Spring
 * has set the properties, initialize picks the MXBean class or the legacy MBean class, depending
 * on whether JmxUtils finds an MXBean interface for InsightResource. registerResource then gets a
 * bean of that class from the factory, binds it to the resource, and registers it under the
 * resource key's ObjectName. A name that is already registered, or absent when unregistering, is
 * ignored. Other JMX failures become InsightRuntimeException.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.exception.InsightRuntimeException;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.resource.Resource;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.support.JmxUtils;

/**
 * Exposes resources over JMX
 *
 */
@InsightComponent
public class InsightJMXServiceImpl implements InitializingBean, InsightJMXService {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private BeanFactory factory;
    private MBeanServer mbeanServer;
    /**
     * Set only by initialize. It stays null until afterPropertiesSet has run, so registration
     * depends on that order.
     */
    private Class<?> mbeanClass;

    @Autowired
    public InsightJMXServiceImpl(MBeanServer server, BeanFactory factory) {
        this.mbeanServer=server;
        this.factory=factory;
    }

    public void afterPropertiesSet() {
        initialize();
    }

    void initialize() {
        initialize(JmxUtils.getMXBeanInterface(InsightResource.class) != null);
    }

    /**
     * Lets callers in this package force either variant without probing JmxUtils.
     */
    void initialize(boolean useMX) {
        if(useMX){
            log.info("MBeanServer supports MXBeans");
            mbeanClass=InsightResourceMXBean.class;
        } else {
            log.warn("MBeanServer does not support MXBeans.  Using MBean");
            mbeanClass=InsightResourceLegacyMBean.class;
        }
    }

    InsightResourceMBeanBase createMBeanForResource(Resource resource) {
        // The bean is cast to InsightResourceBase, so both candidate classes must extend it.
        InsightResourceBase res= (InsightResourceBase) factory.getBean(mbeanClass);
        res.initialize(resource);
        return res;
    }

    public void registerResource(Resource resource) {
        ObjectName name=resource.getKey().getObjectName();
        InsightResourceMBeanBase mbean = createMBeanForResource(resource);
        try {
            // The bean is built before registering. If the name already exists, this new bean is
            // dropped and the registered one stays in place.
            mbeanServer.registerMBean(mbean,name);
        } catch (InstanceAlreadyExistsException e){
            //no-op
        } catch (Exception e) {
            throw new InsightRuntimeException(e);
        }
    }

    public void unregisterResource(ResourceKey rKey) {
        ObjectName name=rKey.getObjectName();
        try {
            mbeanServer.unregisterMBean(name);
        } catch (InstanceNotFoundException e){
            //no-op
        } catch (Exception e) {
            throw new InsightRuntimeException(e);
        }
    }
}
