/*
 * Package-private interface whose single method takes a key collection and an int, returning keys.
 */
package com.velrerix.insight.repo.trace.persist;

import java.util.Collection;

interface TraceRegionKeyFinder {

    public Collection<TraceRegionKey> find(Collection<TraceRegionKey> sources, int maxResults);
}
