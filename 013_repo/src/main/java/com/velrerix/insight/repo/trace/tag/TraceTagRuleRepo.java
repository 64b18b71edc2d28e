/*
 * Read and sync operations for trace tag rules: fetch or replace the whole rule list, find the
 * tags matching a rule context, and look up a resource's response time threshold.
 */
package com.velrerix.insight.repo.trace.tag;

import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagRuleContext;
import com.velrerix.insight.trace.tag.TraceTagRuleList;

import java.util.Set;

public interface TraceTagRuleRepo {

    TraceTagRuleList getRuleList();

    void syncRuleList(TraceTagRuleList ruleList);

    Set<TraceTag> findTags(TraceTagRuleContext context);

    long findResponseTimeThreshold(Resource resource);
}
