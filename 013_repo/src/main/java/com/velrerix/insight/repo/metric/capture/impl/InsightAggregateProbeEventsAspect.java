/*
 * AspectJ advice that brackets each method annotated with InsightAggregateProbeEvents. Before the
 * method runs, it looks up the aggregator named by the annotation, registers each listed probe and
 * event type as a source, and starts the aggregator. After the method, it stops the aggregator and
 * clears it if the annotation asks. The declared precedence puts this before advice ahead of the
 * probe aspect's enter and this after advice behind its exit.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.InsightCapture;
import com.velrerix.insight.repo.metric.capture.InsightCaptureHolder;
import com.velrerix.insight.repo.metric.capture.Probe;
import com.velrerix.insight.repo.metric.capture.ProbeContext;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregator;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregatorName;
import com.velrerix.insight.repo.metric.capture.ProbeEventSource;
import com.velrerix.insight.repo.metric.capture.ProbeEventType;
import com.velrerix.insight.repo.metric.capture.ProbeName;
import com.velrerix.insight.repo.metric.capture.annotation.InsightAggregateProbeEvents;
import com.velrerix.insight.repo.metric.capture.annotation.Source;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 
 * Defines callbacks around probed methods to sense when a queue of probe events will be aggregated.
 * Established the scope when probe event listeners, etc. are active and when they are cleaned up.
 * Sets the start() and stop() before and after of a group of probes has executed.
 * AspectJ calls this classes methods.
 * 
 */
@Aspect
public class InsightAggregateProbeEventsAspect {

    /**
     * Taken from InsightCaptureHolder when the aspect is constructed. The package-private setter
     * can replace it.
     */
    private InsightCapture capture;
    
    public InsightAggregateProbeEventsAspect() {
        setCapture(InsightCaptureHolder.getInstance().getCapture());
    }
    
    void setCapture(InsightCapture capture) {
        this.capture = capture;
    }
    
    public InsightCapture getCapture() {
        return capture;
    }
    
    @Pointcut("execution(@com..InsightAggregateProbeEvents * *(..)) && @annotation(annot)")
    public void probedMethod(InsightAggregateProbeEvents annot) {
        
    }
    
    @Before("probedMethod(annot)")
    public void beforeAnnotatedMethod(JoinPoint jp, InsightAggregateProbeEvents annot) {
        ProbeEventAggregatorName aggName = makeAggName(annot);
        ProbeContext context = capture.getContext();
        ProbeEventAggregator agg = context.getEventAggregator(aggName);
        // Each source adds one event source per listed event type. For example, probe "p" listed
        // with BEFORE_ENTERED and AFTER_EXITED adds two sources to the aggregator.
        for (Source source : annot.sources()) {
            Probe probe = context.getProbe(makeProbeName(source.probe()));
            for (ProbeEventType type : source.events()) {
                ProbeEventSource eventSource = new ProbeEventSource(type, probe);
                agg.addSource(eventSource);
            }
        }
        agg.start();
    }
    
    private ProbeEventAggregatorName makeAggName(InsightAggregateProbeEvents annot) {
        return new ProbeEventAggregatorName(annot.name());
    }
    
    /**
     * AspectJ after advice runs whether the method returns or throws, so the aggregator is stopped
     * on both paths.
     */
    @After("probedMethod(annot)")
    public void afterAnnotatedMethod(JoinPoint jp, InsightAggregateProbeEvents annot) {
        ProbeEventAggregatorName aggName = makeAggName(annot);
        ProbeContext context = capture.getContext();
        ProbeEventAggregator agg = context.getEventAggregator(aggName);
        agg.stop();
        if (annot.clearOnStop()) {
            agg.clear();
        }
        
    }
    
    private ProbeName makeProbeName(String probeName) {
        return new ProbeName(probeName);
    }
    
    
}
