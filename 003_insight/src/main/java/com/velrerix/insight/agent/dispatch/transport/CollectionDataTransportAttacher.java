package com.velrerix.insight.agent.dispatch.transport;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * A Spring bean that, once its context is refreshed, listens to every {@link CollectionDataTransport}
 * bean of that context, and stops listening when the context closes. Data arriving from a transport
 * is handled with this bean's class loader as the thread context loader.
 */
public abstract class CollectionDataTransportAttacher
            implements CollectionDataTransportListener, ApplicationListener<ApplicationEvent> {
    protected final Log log = LogFactory.getLog(getClass());

    protected CollectionDataTransportAttacher() {
        super();
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Only a refresh attaches and only a close detaches. Both are ApplicationContextEvents,
        // which the cast below relies on.
        if (!((event instanceof ContextRefreshedEvent) || (event instanceof ContextClosedEvent))) {
            return;
        }

        boolean attach = (event instanceof ContextRefreshedEvent);
        // getBeansOfType sees only this context's own beans, not those of a parent context.
        for (CollectionDataTransport transport : ((ApplicationContextEvent) event).getApplicationContext()
                                                        .getBeansOfType(CollectionDataTransport.class).values()) {
            // changed tells whether the transport's listeners were altered, so only real changes
            // are logged.
            boolean changed = attach ? transport.addCollectionDataTransportListener(this)
                                     : transport.removeCollectionDataTransportListener(this);
            if (changed && log.isDebugEnabled()) {
                log.debug("onApplicationEvent(" + transport + ") " + (attach ? "attached" : "detached"));
            }
        }
    }

    @Override
    public void handleData(CollectionDataTransport transport, Serializable data) {
        Thread thread = Thread.currentThread();
        // Both loaders are read before the switch so that the original can be restored.
        ClassLoader threadLoader = thread.getContextClassLoader(), myLoader = getClass().getClassLoader();
        thread.setContextClassLoader(myLoader);
        try {
            // During the call, lookups through the context loader resolve against this bean's
            // loader.
            handleData(transport, data, threadLoader, myLoader);
        } finally {
            // Restored even if the subclass throws, since the thread belongs to the transport.
            thread.setContextClassLoader(threadLoader);
        }
    }

    /**
     * @param threadLoader The context class loader of the thread that delivered the data
     * @param myLoader This bean's class loader - the thread's context loader during the call
     */
    protected abstract void handleData(CollectionDataTransport transport, Serializable data,
                                       ClassLoader threadLoader, ClassLoader myLoader);
}
