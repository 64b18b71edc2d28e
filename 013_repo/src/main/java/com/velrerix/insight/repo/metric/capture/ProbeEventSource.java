package com.velrerix.insight.repo.metric.capture;

/**
 * A source of Probe Events.  A probe can emit "entered" and "exited" events.
 */
public class ProbeEventSource {

    private final ProbeEventType type;
    private final Probe probe;
    
    public ProbeEventSource(final ProbeEventType type, final Probe probe) {
        this.type = type;
        this.probe = probe;
    }
    
    public ProbeEventType getType() {
        return type;
    }
    
    public Probe getProbe() {
        return probe;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields feed the hash because equals compares both; a null probe or type throws here
        // and in equals.
        result = prime * result + probe.hashCode();
        result = prime * result + type.hashCode();
        return result;
    }
    /**
     * Equal when both the probe and the event type are equal
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) 
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass()) 
            return false;
        ProbeEventSource other = (ProbeEventSource) obj;
        // A probe's entered and exited sources differ by type and so are separate keys in listener
        // maps.
        return other.probe.equals(this.probe) && other.type.equals(this.type);
    }
    
    @Override
    public String toString() {
        return "<EventSource " + probe + " " + type + ">";
    }
}
