/*
 * Base probe that reports its entry and exit to one listener around subclass hooks. enter fires
 * the before-entered event and then runs beforeEntered, while exit runs afterExited and then fires
 * the after-exited event. Events are built once and reused, except that after setEnterSignature
 * each enter builds a fresh event carrying the stored signature and arguments. Probes are equal
 * when they share a class and have equal names.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.AfterExitedProbeEvent;
import com.velrerix.insight.repo.metric.capture.BeforeEnteredProbeEvent;
import com.velrerix.insight.repo.metric.capture.BeforeEnteredProbeEventWithSignature;
import com.velrerix.insight.repo.metric.capture.ProbeEvent;
import com.velrerix.insight.repo.metric.capture.ProbeEventListener;
import com.velrerix.insight.repo.metric.capture.ProbeEventSource;
import com.velrerix.insight.repo.metric.capture.ProbeEventType;
import com.velrerix.insight.repo.metric.capture.ProbeName;
import com.velrerix.insight.repo.metric.capture.ProbeWithSignature;
import com.velrerix.insight.util.ObjectUtil;

import org.aspectj.lang.Signature;

/**
 * Base class for Probe implementations.
 */
public abstract class AbstractProbe implements ProbeWithSignature {

    /**
     * Used only for the signature-carrying events built in enter. It is equal to the source inside
     * beforeEnteredEvent, so a listener keyed on that source receives both kinds of event.
     */
    private final ProbeEventSource beforeEnteredSource;
    
    private final ProbeEvent beforeEnteredEvent, afterExitedEvent;
    private final ProbeName name;
    private ProbeEventListener listener;
    
    private Signature enterSignature;
    private Object[] enterArgs;
    
    /**
     * 
     * @param probeName - the name of this probe
     */
    public AbstractProbe(final ProbeName probeName) {
        this.name = probeName;
        // Starting with the no-op listener lets enter and exit run before setEventListener is
        // called, with no null check.
        listener = NullProbeEventListener.INSTANCE;
        beforeEnteredSource = new ProbeEventSource(ProbeEventType.BEFORE_ENTERED, this);
        beforeEnteredEvent = new BeforeEnteredProbeEvent(new ProbeEventSource(ProbeEventType.BEFORE_ENTERED, this));
        afterExitedEvent = new AfterExitedProbeEvent(new ProbeEventSource(ProbeEventType.AFTER_EXITED, this));
    }
    
    @Override
    public void setEventListener(ProbeEventListener listener) {
        this.listener = listener;
    }

    protected void beforeEntered() {
        // override if desired
    }
    
    protected void afterExited() {
        // override if desired
    }
    
    @Override
    public ProbeName getName() {
        return name;
    }
    
    @Override
    public void enter() {
        ProbeEvent event = beforeEnteredEvent;
        // The signature and arguments stay set until the next setEnterSignature call, so later
        // enters keep reporting them.
        if (enterSignature != null) {
            event = new BeforeEnteredProbeEventWithSignature(beforeEnteredSource, enterSignature, enterArgs);
        }
        listener.handleEvent(event);
        beforeEntered();
    }
    
    @Override
    public void exit() {
        // The hook runs first and the event second, so listeners see the after-exited event only
        // after the subclass has finished its exit work.
        afterExited();
        listener.handleEvent(afterExitedEvent);
    }

    @Override
    public void setEnterSignature(Signature signature, Object[] args) {
        this.enterSignature = signature;
        this.enterArgs = args;
    }
    
    @Override
    public String toString() {
        return String.valueOf(getName());
    }
    
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getName());
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null) 
            return false;
        if (getClass() != obj.getClass()) 
            return false;
        AbstractProbe other = (AbstractProbe) obj;
        return ObjectUtil.typedEquals(this.getName(), other.getName());
    }
}
