/*
 * A HealthSummary tied to a time window: it stores the window's start and end and a label, and
 * delegates every summary question to the wrapped summary. Because nothing is copied, it always
 * reflects the delegate's current values. The get-prefixed sample flags repeat the has- methods so
 * that JMX can expose them as attributes.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.repo.health.HealthRating;
import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.repo.health.HealthZone;

import java.math.BigDecimal;
import java.util.List;

/**
 * A {@link HealthSummary} that remembers which time period it represents
 */
public class IntervalHealthSummary implements HealthSummary {
    private long start;
    private long end;
    private HealthSummary delegate;
    private String rangeLabel;

    public IntervalHealthSummary(long start, long end, String rangeLabel, HealthSummary delegate){
        this.start=start;
        this.end=end;
        // Nothing is checked, so a null delegate fails on the first delegated call.
        this.delegate=delegate;
        this.rangeLabel=rangeLabel;
    }

    public String getRangeLabel(){
        return this.rangeLabel;
    }

    public String getNote() {
        return delegate.getNote();
    }

    public HealthRating getRating() {
        return delegate.getRating();
    }

    public BigDecimal getScore() {
        return delegate.getScore();
    }

    /**
     * Start time, in milliseconds
     */
    public long getStart(){
        return start;
    }

    /**
     * End time, in milliseconds
     */
    public long getEnd(){
        return end;
    }

    public boolean hasNoSamples() {
        return delegate.hasNoSamples();
    }

    public boolean hasSmallSamples() {
        return delegate.hasSmallSamples();
    }

    public List<HealthZone> getZones() {
        // Returns whatever the delegate returns; a HealthSummaryBean delegate gives a read-only
        // view.
        return delegate.getZones();
    }

    //for JMX

    public boolean getSmallSamples(){
        // Only get- or is-prefixed methods count as bean attributes, so the has- methods would not
        // be exposed on their own.
        return hasSmallSamples();
    }

    public boolean getNoSamples(){
        return hasNoSamples();
    }
}
