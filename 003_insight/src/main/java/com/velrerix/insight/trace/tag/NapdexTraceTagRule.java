/*
 * Tags a trace as satisfied, tolerated or frustrated from its duration and the context's error
 * flag. The pattern is turned into a resource key matcher that tells which end points the rule
 * covers, and setting the threshold also sets the frustrated limit to four times that value.
 * findTags compares the trace duration against both limits, and equality and hashing use the
 * matcher, precedence and threshold.
 */
package com.velrerix.insight.trace.tag;

import com.velrerix.insight.intercept.resource.ResourceKeyMatcher;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * {@link TraceTagRule} that determines the appropriate Napdex tags to
 * associate with a given trace. All traces that match the end points
 * returned by {@link #getRequiredEndPoint()} will be tagged accordingly.
 */
public class NapdexTraceTagRule implements TraceTagRule, EndPointAwareTraceTagRule {
    public static final TraceTag SATISFIED_TAG = TraceTag.valueOf("satisfied");
    public static final TraceTag TOLERATED_TAG = TraceTag.valueOf("tolerated");
    public static final TraceTag FRUSTRATED_TAG = TraceTag.valueOf("frustrated");

    /**
     * Shared unmodifiable single-tag lists, so findTags allocates nothing per trace; callers can
     * read them but not change them.
     */
    private static final List<TraceTag> SATISFIED_LIST = Collections.unmodifiableList(Arrays.asList(SATISFIED_TAG));
    private static final List<TraceTag> TOLERATING_LIST = Collections.unmodifiableList(Arrays.asList(TOLERATED_TAG));
    private static final List<TraceTag> FRUSTRATED_LIST = Collections.unmodifiableList(Arrays.asList(FRUSTRATED_TAG));

    private int precedence;
    private ResourceKeyMatcher keyMatcher;
    /**
     * thresholdMillis is the satisfied limit and frustratedMillis the tolerated limit;
     * setThreshold keeps the second at four times the first.
     */
    private long thresholdMillis;
    private long frustratedMillis;
    private static final long serialVersionUID = -3486590297896454137L;

    /**
     * Creates a {@code NapdexTraceTagRule} that matches all traces
     * with 0 threshold
     */
    public NapdexTraceTagRule() {
        // Precedence 0 with pattern ".*" makes a catch-all rule. With a zero threshold both limits
        // are 0, so a trace of any non-negative duration is tagged frustrated.
        this(0, ".*", 0l);
    }

    /**
     * Creates a {@code NapdexTraceTagRule} from the given parameters.
     * 
     * @param precedenceOrder The relative order of precedence
     * @param pattern A regular expression to match against resource key values
     * @param threshold The Napdex threshold in milliseconds
     */
    public NapdexTraceTagRule(int precedenceOrder, String pattern, long threshold) {
        // setPattern builds the matcher and setThreshold fills both millisecond limits, so every
        // field is set once the constructor returns.
        setPrecedence(precedenceOrder);
        setPattern(pattern);
        setThreshold(threshold);
    }

    /*
     * @see com.velrerix.insight.trace.tag.EndPointAwareTraceTagRule#getRequiredEndPoint()
     */
    @Override
    public ResourceKeyMatcher getRequiredEndPoint() {
        return keyMatcher;
    }

    /*
     * @see com.velrerix.insight.trace.tag.TraceTagRule#getPrecedence()
     */
    @Override
    public int getPrecedence() {
        return precedence;
    }

    /*
     * @see com.velrerix.insight.trace.tag.TraceTagRule#setPrecedence(int)
     */
    @Override
    public void setPrecedence(int precedenceOrder) {
        precedence = precedenceOrder;
    }

    public long getThreshold() {
        return thresholdMillis;
    }

    public void setThreshold(long threshold) {
        thresholdMillis = threshold;
        // For example, a threshold of 500 gives a frustrated limit of 2000.
        frustratedMillis = 4 * threshold;
    }

    public String getPattern() {
        return keyMatcher.getPattern();
    }

    public void setPattern(String pattern) {
        // The pattern is kept only inside the matcher; getPattern reads it back from there.
        keyMatcher = ResourceKeyMatcher.forName(pattern);
    }

    public ResourceKeyMatcher getKeyMatcher() {
        return keyMatcher;
    }

    /**
     * The package-private setters each change one field. setThresholdMillis does not update
     * frustratedMillis, unlike setThreshold, so both must be set when a rule is rebuilt this way.
     */
    void setKeyMatcher(ResourceKeyMatcher matcher) {
        keyMatcher = matcher;
    }

    void setThresholdMillis(long threshold) {
        thresholdMillis = threshold;
    }

    void setFrustratedMillis(long frustrated) {
        frustratedMillis = frustrated;
    }

    /*
     * @see com.velrerix.insight.trace.tag.TraceTagRule#findTags(TraceTagRuleContext)
     */
    @Override
    public List<TraceTag> findTags(TraceTagRuleContext context) {
        // An error makes the trace frustrated whatever its duration.
        boolean hasError = context.hasError();
        long traceMillis = context.getTrace().getRange().getDurationMillis();
        // With a threshold of 500: 300 ms is satisfied, 500 to 1999 ms is tolerated, and 2000 ms
        // or more is frustrated.
        if (!hasError && (traceMillis < frustratedMillis)) {
            if (traceMillis < thresholdMillis) {
                return SATISFIED_LIST;
            }
            return TOLERATING_LIST;
        }

        return FRUSTRATED_LIST;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // frustratedMillis is left out here, matching equals.
        result = prime * result + ObjectUtil.hashCode(getRequiredEndPoint());
        result = prime * result + getPrecedence();
        result = prime * result + MathUtil.hashValue(getThreshold());
        return result;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        NapdexTraceTagRule other = (NapdexTraceTagRule) obj;
        // Two rules with the same threshold but different frustratedMillis, for example after
        // setFrustratedMillis, still compare equal.
        return (getThreshold() == other.getThreshold()) && (getPrecedence() == other.getPrecedence())
            && ObjectUtil.typedEquals(getRequiredEndPoint(), other.getRequiredEndPoint());
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "NapdexTraceTagRule{" + "precedence=" + getPrecedence() + ", keyMatcher=" + getRequiredEndPoint()
            + ", thresholdMillis=" + getThreshold() + ", frustratedMillis=" + frustratedMillis + '}';
    }
}
