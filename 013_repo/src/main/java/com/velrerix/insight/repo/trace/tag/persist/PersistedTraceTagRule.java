/*
 * Maps one row of TRACE_TAG_RULES: a precedence, a pattern of at most MAX_PATTERN_LENGTH
 * characters and a threshold, each tied to one owning rule list. Values are set only through the
 * public constructor, since there are no setters. Equality and hashing look only at those three
 * values, not at the id or the owning list.
 */
package com.velrerix.insight.repo.trace.tag.persist;

import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name=PersistedTraceTagRule.ENTITY_NAME)
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Table(name="TRACE_TAG_RULES")
@NamedQueries({
    // Counts the rules of every list together; JpaTraceTagRuleDAO.getStats runs it by the
    // QUERY_RULE_COUNT name.
    @NamedQuery(name=PersistedTraceTagRule.QUERY_RULE_COUNT, query="SELECT count(t.id) FROM " + PersistedTraceTagRule.ENTITY_NAME + " t")
})
public class PersistedTraceTagRule {
    public static final String  ENTITY_NAME="TraceTagRule";
    // Evaluates to "queryTraceTagRuleCount".
    public static final String  QUERY_RULE_COUNT="query" + ENTITY_NAME + "Count";
    /**
     * Max. allowed value length for a {@link #getPattern()}
     */
    public static final int MAX_PATTERN_LENGTH=1024;

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="id")
    private Long    id;
    // optional=false makes the owning list mandatory, so each rule must be built with a non-null
    // list before it is persisted.
    @ManyToOne(fetch=FetchType.LAZY, optional=false)
    private PersistedTraceTagRuleList   ruleList;
    @Column(name="precedence", nullable=false)
    private int precedence;
    @Column(name="pattern", length=MAX_PATTERN_LENGTH, nullable=false)
    private String  pattern;
    @Column(name="threshold", nullable=false)
    private long    threshold;

    // JPA needs a no-argument constructor to create instances when loading rows; protected keeps
    // it out of normal use.
    protected PersistedTraceTagRule () {
        super();
    }

    public PersistedTraceTagRule (PersistedTraceTagRuleList traceTagRuleList, int precedenceValue, String patternString, long thresholdValue) {
        ruleList = traceTagRuleList;
        precedence = precedenceValue;
        pattern = patternString;
        threshold = thresholdValue;
    }

    public Long getId () {
        return id;
    }

    /**
     * @return The rule's precedence
     */
    public int getPrecedence () {
        return precedence;
    }

    /**
     * @return The operation pattern to be tagged
     */
    public String getPattern () {
        return pattern;
    }

    /**
     * @return The compliant/tolerant threshold value
     */
    public long getThreshold () {
        return threshold;
    }

    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal rules hash alike; leaving out the id
        // keeps the hash the same before and after the id is generated.
        result = prime * result + ObjectUtil.hashCode(getPattern());
        result = prime * result + getPrecedence();
        result = prime * result + MathUtil.hashValue(getThreshold());
        return result;
    }
    @Override
    public boolean equals (Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final PersistedTraceTagRule   other = (PersistedTraceTagRule) obj;
        // Because id and owning list are ignored, a saved and an unsaved rule, or rules from
        // different lists, are equal when precedence, threshold and pattern all match.
        if ((getThreshold() != other.threshold) || (getPrecedence() != other.getPrecedence())) {
            return false;
        }

        return ObjectUtil.typedEquals(getPattern(), other.getPattern());
    }
}
