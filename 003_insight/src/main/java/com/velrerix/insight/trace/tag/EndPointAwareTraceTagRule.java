package com.velrerix.insight.trace.tag;

import com.velrerix.insight.intercept.resource.ResourceKeyMatcher;

/**
 * TraceTagRuleList applies only the first such rule whose matcher accepts the end point key.
 */
public interface EndPointAwareTraceTagRule {
    /**
     * Returns a matcher of the end point keys that this rule applies to.
     * @return The required end point value
     */
    ResourceKeyMatcher getRequiredEndPoint();
}
