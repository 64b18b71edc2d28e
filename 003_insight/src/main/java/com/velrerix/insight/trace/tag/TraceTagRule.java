package com.velrerix.insight.trace.tag;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * A {@code TraceTagRule} instance is used to determine which tags, if any, should
 * be added to a given trace.
 * 
 * @see TraceTagRuleList
 * @see TraceTag
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
public interface TraceTagRule extends Serializable {

    /**
     * Attempts to find tags for the given trace and its end point. If no tags are found,
     * then an empty list is returned
     * 
     * @param context The {@link TraceTagRuleContext} instance to match
     * @return A {@link List} of {@link TraceTag}s - never {@code null} (but may be empty)
     */
    List<TraceTag> findTags(TraceTagRuleContext context);

    /**
     * Determines the evaluation order for this rule among a given group.
     * A higher number implies higher precedence.
     * 
     * @return The numerical evaluation order
     */
    int getPrecedence();

    /**
     * Set the relative evaluation order for this rule.
     * @param precedenceOrder Evaluation order
     * @see #getPrecedence()
     */
    void setPrecedence(int precedenceOrder);
}
