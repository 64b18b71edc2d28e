package com.velrerix.insight.trace.tag;

import java.util.Set;

/**
 * Carries the tags of a trace - {@code null} until they are worked out.
 */
public interface TraceTagsCarrier {
    Set<TraceTag> getTags();

    /**
     * Tells whether the tags of this trace must still be worked out.
     */
    boolean isTraceTagsAnalysisRequired();
}
