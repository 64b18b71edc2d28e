/*
 * AspectJ advice that turns each call to a method annotated with InsightProbe into an enter and an
 * exit on a probe from the current capture context. The before advice resolves the probe by name,
 * passes it the join point's signature and arguments if it accepts them, and calls enter. The
 * after advice resolves the same name and calls exit.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.InsightCapture;
import com.velrerix.insight.repo.metric.capture.InsightCaptureHolder;
import com.velrerix.insight.repo.metric.capture.Probe;
import com.velrerix.insight.repo.metric.capture.ProbeName;
import com.velrerix.insight.repo.metric.capture.ProbeWithSignature;
import com.velrerix.insight.repo.metric.capture.annotation.InsightProbe;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 
 * Defines callbacks around probed methods to sense when a probe will be triggered.
 * Sets the start() and stop() before and after a probe is executed.
 * AspectJ calls this classes methods.
 * 
 */

@Aspect
public class InsightProbeAspect {

    
    /**
     * Read from InsightCaptureHolder in the constructor. The package-private setter can swap in
     * another capture.
     */
    private InsightCapture capture;
    
    
    public InsightProbeAspect() {
        this.capture = InsightCaptureHolder.getInstance().getCapture();
        setCapture(capture);
    }
    
    void setCapture(InsightCapture capture) {
        this.capture = capture;
    }
    
    public InsightCapture getCapture() {
        return capture;
    }
    
    @Pointcut("execution(@com..InsightProbe * *(..)) && @annotation(probe)")
    public void probedMethod(InsightProbe probe) {
        
    }
    
    
    @Before("probedMethod(probeAnnot)")
    public void beforeProbeAnnotatedMethod(JoinPoint jp, InsightProbe probeAnnot) {
        // Both advices test enabled, so a disabled probe gets neither enter nor exit, and the pair
        // stays balanced.
        if (!probeAnnot.enabled()) {
            return;
        }
        ProbeName name = makeProbeName(jp, probeAnnot);
        Probe probe = capture.getContext().getProbe(name);
        if (probe instanceof ProbeWithSignature) {
            ((ProbeWithSignature) probe).setEnterSignature(jp.getSignature(), jp.getArgs());
        }
        probe.enter();
    }
    
    /**
     * Runs on normal return and on exception, so exit follows every enter.
     */
    @After("probedMethod(probeAnnot)")
    public void afterProbeAnnotatedMethod(JoinPoint jp, InsightProbe probeAnnot) {
        if (!probeAnnot.enabled()) {
            return;
        }
        ProbeName name = makeProbeName(jp, probeAnnot);
        Probe probe = capture.getContext().getProbe(name);
        probe.exit();
    }
    
    private ProbeName makeProbeName(JoinPoint jp, InsightProbe probeAnnot) {
        // the annotation's default name means no name was given: derive it from the method signature
        if (probeAnnot.name().equals("<the InsightProbe() has not assigned a name=>")) {
            Signature sig = jp.getSignature();
            // For a method bar declared in pkg.Foo, this yields the probe name pkg.Foo.bar, so
            // both advices derive the same name for the same method.
            return new ProbeName(sig.getDeclaringTypeName() + "." + sig.getName());
        } else {
            return new ProbeName(probeAnnot.name());
        }
    }

}
