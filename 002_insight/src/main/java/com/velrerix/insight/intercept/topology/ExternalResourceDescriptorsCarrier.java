package com.velrerix.insight.intercept.topology;

import java.util.List;

/**
 * Carries the external resources of a trace if they have already been located
 */
public interface ExternalResourceDescriptorsCarrier {
    /**
     * While this is true, getExternalResources may be null and must not be relied on.
     */
    boolean isExternalResourcesAnalysisRequired();

    List<ExternalResourceDescriptor> getExternalResources();
}
