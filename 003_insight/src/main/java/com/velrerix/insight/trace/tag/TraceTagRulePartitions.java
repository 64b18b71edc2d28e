/*
 * Holds the result of grouping resources under the rule whose end point matcher claimed them, plus
 * the resources no rule matched. Resources are kept in hash sets, and each getter copies them into
 * a new list sorted by ascending key, or sorts rules by descending precedence, so the order is
 * fixed and callers cannot change the stored sets.
 */
package com.velrerix.insight.trace.tag;

import com.velrerix.insight.resource.AscendingResourceKeyComparator;
import com.velrerix.insight.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@code TraceTagRulePartitions} instance holds a mapping of
 * {@link TraceTagRule}s to the {@link Resource}s that match them,
 * plus the {@link Resource}s that did not match any rule.
 */
public class TraceTagRulePartitions {

    private Set<Resource> unmatchedResources = new HashSet<Resource>();
    private Map<TraceTagRule, Set<Resource>> partitions = new HashMap<TraceTagRule, Set<Resource>>();

    public TraceTagRulePartitions() {
    }

    public void addUnmatchedResources(Set<Resource> resources) {
        unmatchedResources.addAll(resources);
    }

    public List<Resource> getUnmatchedResources() {
        List<Resource> res = new ArrayList<Resource>(unmatchedResources);
        Collections.sort(res, AscendingResourceKeyComparator.INSTANCE);
        return res;
    }

    /**
     * Replaces any existing partition for the rule with an empty set. It must be called before
     * addResource for that rule, because addResource never creates one.
     */
    public void createPartition(TraceTagRule rule) {
        Set<Resource> partition = new HashSet<Resource>();
        partitions.put(rule, partition);
    }

    public void addResource(TraceTagRule rule, Resource r) {
        // For a rule with no partition, get returns null and the add below throws
        // NullPointerException; the put only stores the same set again.
        Set<Resource> partition = partitions.get(rule);
        partitions.put(rule, partition);
        partition.add(r);
    }

    public List<Resource> getResources(TraceTagRule rule) {
        // A rule that never got a partition throws NullPointerException here, because the
        // ArrayList constructor rejects null.
        List<Resource> res = new ArrayList<Resource>(partitions.get(rule));
        Collections.sort(res, AscendingResourceKeyComparator.INSTANCE);
        return res;
    }

    public List<TraceTagRule> getRules() {
        // Only rules given a partition appear, including those with no resources.
        List<TraceTagRule> res = new ArrayList<TraceTagRule>(partitions.keySet());
        Collections.sort(res, DescendingPrecedenceComparator.INSTANCE);
        return res;
    }
}
