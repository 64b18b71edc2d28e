/*
 * Single-threaded probe context that creates each probe on first request through the factory and
 * caches it by name. Each new probe is wired to one shared ProbeEventListenerList, so listeners
 * added to the context receive events from those probes. Aggregator lookups go to a
 * ProbeEventAggregatorList built with this context.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.Probe;
import com.velrerix.insight.repo.metric.capture.ProbeContext;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregator;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregatorName;
import com.velrerix.insight.repo.metric.capture.ProbeEventListener;
import com.velrerix.insight.repo.metric.capture.ProbeEventSource;
import com.velrerix.insight.repo.metric.capture.ProbeFactory;
import com.velrerix.insight.repo.metric.capture.ProbeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple, single-threaded implementation of a probe context.
 */
public class SimpleProbeContext implements ProbeContext {

    private Map<ProbeName, Probe> probes;
    private ProbeFactory factory;
    private ProbeEventListenerList eventListeners;
    private ProbeEventAggregatorList eventAggregators;
    
    public SimpleProbeContext(ProbeFactory factory) {
        this.probes = new HashMap<ProbeName,Probe>();
        this.factory = factory;
        this.eventListeners = new ProbeEventListenerList();
        this.eventAggregators = new ProbeEventAggregatorList(this);
        
    }
    
    /**
     * Probes already registered keep the list they were given, so only probes created after this
     * call report to the new list.
     */
    void setListenerList(ProbeEventListenerList list) {
        this.eventListeners = list;
    }
    
    void setAggregatorList(ProbeEventAggregatorList list) {
        this.eventAggregators = list;
    }
    
    @Override
    public Probe getProbe(ProbeName name) {
        // An unknown name registers a new probe, and later calls with an equal name return that
        // same cached instance.
        Probe res = probes.get(name);
        if (res == null) {
            res = registerProbe(name);
        }
        return res;
    }

    @Override
    public Collection<Probe> getAllProbes() {
        // Returns a copy, so later registrations do not change a collection already handed out.
        return new ArrayList<Probe>(probes.values());
    }

    private Probe registerProbe(ProbeName name) {
        Probe res = factory.createProbe(name);
        // The listener is set before the probe is cached, so the probe reports to the shared list
        // from its first event.
        res.setEventListener(eventListeners);
        probes.put(name, res);
        return res;
    }
    


    @Override
    public void addListener(ProbeEventSource source, ProbeEventListener listener) {
        eventListeners.addListener(source, listener);
    }

    @Override
    public boolean removeListener(ProbeEventSource source, ProbeEventListener listener) {
        return eventListeners.removeListener(source, listener);
    }
    

    @Override
    public ProbeContext.Type getType() {
        return ProbeContext.Type.THREAD_LOCAL;
    }

    @Override
    public ProbeEventAggregator getEventAggregator(ProbeEventAggregatorName name) {
        return eventAggregators.get(name);
    }

}
