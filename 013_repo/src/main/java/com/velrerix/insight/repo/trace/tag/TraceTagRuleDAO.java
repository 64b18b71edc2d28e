package com.velrerix.insight.repo.trace.tag;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.repo.trace.tag.persist.PersistedTraceTagRule;
import com.velrerix.insight.repo.trace.tag.persist.PersistedTraceTagRuleList;

import java.util.Collection;
import java.util.List;

/**
 * DAO for tag rule operations.
 */
public interface TraceTagRuleDAO {

    /**
     * Get the current list of rules.
     */
    PersistedTraceTagRuleList getRuleList();

    /**
     * Syncs the current set of rules with the new list.
     */
    PersistedTraceTagRuleList syncRules(PersistedTraceTagRuleList ruleList, Collection<PersistedTraceTagRule> rules);

    /**
     * Gets the Insight database statistics for the number of trace tag rules.
     */
    List<ApplicationStat> getStats();
}
