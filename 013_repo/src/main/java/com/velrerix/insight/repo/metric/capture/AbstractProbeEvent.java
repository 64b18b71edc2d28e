/*
 * Base for probe events that takes its probe and type from a single ProbeEventSource. It rejects a
 * source whose type differs from the one the subclass expects, and it defines equality and hashing
 * only by concrete class and source.
 */
package com.velrerix.insight.repo.metric.capture;

/**
 * Common behavior for all Probe Events 
 * equals(), hashcode()
 *
 */
public abstract class AbstractProbeEvent implements ProbeEvent {
    private final ProbeEventSource eventSource;
        
    /**
     * 
     * @param source - this probe event's source
     * @param expectedType - the type the source must have
     */
    public AbstractProbeEvent(final ProbeEventSource source, final ProbeEventType expectedType) {
        this.eventSource = source;
        // The source is dereferenced here, so a null source fails with a NullPointerException
        // rather than the mismatch message.
        if (!expectedType.equals(eventSource.getType())) {
            throw new IllegalArgumentException("Mismatch creating " + getClass() + "  Expected type=" + expectedType + " but source was " + source.getType());
        }
    }
    
    @Override
    public Probe getProbe() {
        return eventSource.getProbe();
    }

    @Override
    public ProbeEventSource getSource() {
        return eventSource;
    }
    
    @Override
    public ProbeEventType getType() {
        return eventSource.getType();
    }
    
    @Override
    public String toString() {
        return "<" + getClass().getSimpleName() + "  probe=" + getProbe().getName() + ">";
    }
    
   
    @Override
    public int hashCode() {
        return eventSource.hashCode();
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) 
            return true;
        if (obj == null)
            return false;
        // Comparing concrete classes keeps two different event subclasses built on equal sources
        // unequal, which stays consistent with hashCode using only the source.
        if (getClass() != obj.getClass()) 
            return false;
        AbstractProbeEvent other = (AbstractProbeEvent) obj;
        return other.eventSource.equals(this.eventSource);
    }
}
