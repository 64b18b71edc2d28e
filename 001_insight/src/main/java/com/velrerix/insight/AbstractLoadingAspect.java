package com.velrerix.insight;

import java.util.logging.Logger;

/**
 * Base of the aspects that take part in how the container loads classes and resources, with the
 * plugins helper of that container.
 */
public abstract class AbstractLoadingAspect {
    /**
     * Named after the runtime class, so each concrete aspect logs under its own name.
     */
    protected final Logger _logger = Logger.getLogger(getClass().getName());

    protected AbstractLoadingAspect() {
        super();
    }

    protected abstract InsightAgentPluginsHelper getInsightAgentPluginsHelper();
}
