package com.velrerix.insight.repo.health;

import com.velrerix.insight.trace.tag.TraceTag;

/**
 * A HealthZone that is decorated by a tag.
 */
public interface TraceTagAwareHealthZone extends HealthZone {
    /**
     * Returns the tag related to this health zone
     */
    TraceTag getTag();
}
