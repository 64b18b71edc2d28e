/*
 * Supplies tags for a trace by passing each rule context straight to an injected tag-rule
 * repository, so the result depends entirely on the rules that repository holds.
 */
package com.velrerix.insight.repo.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.trace.tag.TraceTagRuleRepo;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagAnalyzer;
import com.velrerix.insight.trace.tag.TraceTagRuleContext;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Analyzes {@link Trace} instances and determines descriptive tags for them.
 */
@InsightComponent
public class RuleBasedTraceTagAnalyzer implements TraceTagAnalyzer {

    private TraceTagRuleRepo repo;

    @Autowired
    public RuleBasedTraceTagAnalyzer(TraceTagRuleRepo traceTageRuleRepo) {
        repo = traceTageRuleRepo;
    }

    @Override
    public Set<TraceTag> locateTags(TraceTagRuleContext context) {
        // No filtering or merging happens here; the set the repository returns is handed back as
        // is.
        return repo.findTags(context);
    }

}
