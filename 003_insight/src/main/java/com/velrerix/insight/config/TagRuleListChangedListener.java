package com.velrerix.insight.config;

import com.velrerix.insight.trace.tag.TraceTagRuleList;

public interface TagRuleListChangedListener {
    /**
     * @param ruleList The current {@link TraceTagRuleList}
     */
	void configChanged(TraceTagRuleList ruleList);
}
