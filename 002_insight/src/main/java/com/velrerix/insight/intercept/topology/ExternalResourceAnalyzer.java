package com.velrerix.insight.intercept.topology;

import com.velrerix.insight.intercept.trace.Trace;

import java.util.Collection;

/**
 * Finds the external resources (databases, remote services...) that a trace used
 */
public interface ExternalResourceAnalyzer {
    /**
     * @return A descriptor for each resource used - empty if none
     */
    Collection<? extends ExternalResourceDescriptor> locateExternalResourceName(Trace trace);
}
