package com.velrerix.insight.spring;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Base of beans that start their work only once the Spring context around them is refreshed,
 * i.e. when every other bean is ready.
 */
public abstract class RefreshedContextAttacher implements ApplicationListener<ContextRefreshedEvent> {
    protected final Log log = LogFactory.getLog(getClass());

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Spring passes a child context's events to its parents as well, so the context may be a
        // child of this bean's. Subclasses must expect several calls.
        onContextInitialized(event.getApplicationContext());
    }

    /**
     * Called on each refresh of the context
     */
    protected abstract void onContextInitialized(ApplicationContext context);
}
