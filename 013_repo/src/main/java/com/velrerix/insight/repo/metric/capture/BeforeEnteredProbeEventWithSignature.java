package com.velrerix.insight.repo.metric.capture;

import org.aspectj.lang.Signature;

/**
 * Event raised before a probe is entered, carrying the signature and arguments of the entered
 * join point.
 */
public class BeforeEnteredProbeEventWithSignature extends BeforeEnteredProbeEvent implements HasSignature {
    private final Signature signature;
    private final Object[] args;

    public BeforeEnteredProbeEventWithSignature(ProbeEventSource source, Signature sig, Object[] arguments) {
        super(source);
        this.signature = sig;
        // The arguments array is stored as given, not copied. Later changes by the caller show
        // through getArgs.
        this.args = arguments;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }
}
