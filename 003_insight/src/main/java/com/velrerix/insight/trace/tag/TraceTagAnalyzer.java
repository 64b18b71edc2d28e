package com.velrerix.insight.trace.tag;

import java.util.Set;

/**
 * Implementations turn one rule context into the set of tags for its trace.
 */
public interface TraceTagAnalyzer {
    /**
     * Locates the {@link TraceTag}s for the given context.
     * 
     * @param context The {@link TraceTagRuleContext} instance to analyze
     * @return The {@link TraceTag}s found for the trace
     */
    Set<TraceTag> locateTags(TraceTagRuleContext context);
}
