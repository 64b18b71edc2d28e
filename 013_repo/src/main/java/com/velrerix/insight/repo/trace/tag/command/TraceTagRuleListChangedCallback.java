package com.velrerix.insight.repo.trace.tag.command;

import com.velrerix.insight.trace.tag.TraceTagRuleList;

/**
 * An interface which is notified when rule list changes
 */
public interface TraceTagRuleListChangedCallback {
    /**
     * Receives the list exactly as passed to syncRuleList, after the rules have been handed to the
     * DAO for saving.
     */
    void onTraceTagRuleListChanged(TraceTagRuleList ruleList);
}
