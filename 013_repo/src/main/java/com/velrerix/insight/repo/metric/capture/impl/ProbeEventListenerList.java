package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.ProbeEvent;
import com.velrerix.insight.repo.metric.capture.ProbeEventListener;
import com.velrerix.insight.repo.metric.capture.ProbeEventSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a "master" listener class that other probes fire events at.
 * When receiving an event this listener routes the event to all listeners
 * added as being interested in it.
 */
public class ProbeEventListenerList implements ProbeEventListener {
    
    
    /**
     * Keyed by source, so listeners see only the probe and event type they registered for.
     */
    private Map<ProbeEventSource, List<ProbeEventListener>> listeners;
    
    public ProbeEventListenerList() {
        this.listeners = new HashMap<ProbeEventSource,List<ProbeEventListener>>();
    }
    
    /**
     * Add a listener as interested in this type of event from this source.
     * @param source - the event source.  
     * @param listener - the listener to receive said events.
     */
    public void addListener(final ProbeEventSource source, final ProbeEventListener listener) {
        List<ProbeEventListener> keyedListeners = listeners.get(source);
        if (keyedListeners == null) {
            keyedListeners = new ArrayList<ProbeEventListener>();
            listeners.put(source, keyedListeners);
        }
        // Duplicates are not checked; a listener added twice receives each event twice.
        keyedListeners.add(listener);
        
    }
    
    /**
     * Unregister a listener as interested in events from this type of source
     * @param source - uniquely identifies an event source
     * @param listener - one of the listeners previously registered as interested in this source
     * @return true - a listener was removed, false - no such listener found to be removed
     */
    public boolean removeListener(final ProbeEventSource source, final ProbeEventListener listener) {
        List<ProbeEventListener> keyedListeners = listeners.get(source);
        if (keyedListeners == null) {
            return false;
        } else {
            // List.remove drops only the first equal entry; an emptied list stays in the map.
            return keyedListeners.remove(listener);
        }
    }
    
    @Override
    public void handleEvent(final ProbeEvent event) {
        ProbeEventSource key = event.getSource();
        List<ProbeEventListener> keyedListeners = listeners.get(key);
        // Events from sources nobody registered for are dropped silently.
        if (keyedListeners == null) {
            return;
        }
        // Listeners are called in registration order; one that throws stops delivery to those
        // after it.
        for (ProbeEventListener listener : keyedListeners) {
            listener.handleEvent(event);
        }
    }
    
    public List<ProbeEventListener> getListeners(ProbeEventSource source) {
        List<ProbeEventListener> res = listeners.get(source);
        if (res == null) {
            return Collections.emptyList();
        }
        // A read-only view: it reflects later additions but cannot be changed through it.
        return Collections.unmodifiableList(res);
    }
}
