/*
 * Turns Tomcat application start and stop lifecycle events into Insight traces. lifecycleEvent
 * filters events through relevant. createTraceForEvent then hands each one to beforeEvent, which
 * enters a frame holding a LifecycleOperationBean on the shared FrameBuilder, or to afterEvent,
 * which exits that frame and dispatches it under the application name. A before event must
 * therefore come before its after event on the same FrameBuilder, so that exit closes the matching
 * frame. The enabled flag and the configuration are read once, at construction.
 */
package com.velrerix.insight.collection.tcserver.lifecycle;

import com.velrerix.insight.collection.tcserver.InsightStatus;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class ApplicationLifecycleCollectionListener implements LifecycleListener {
    /**
     * Each construction adds the four event names to the shared static set again, and the set
     * ignores the duplicates.
     */
    public ApplicationLifecycleCollectionListener() {
        ApplicationLifecycleCollectionListener.WATCHED_EVENTS.add("before_start");
        ApplicationLifecycleCollectionListener.WATCHED_EVENTS.add("after_start");
        ApplicationLifecycleCollectionListener.WATCHED_EVENTS.add("before_stop");
        ApplicationLifecycleCollectionListener.WATCHED_EVENTS.add("after_stop");
        this.interceptConfig = InterceptConfiguration.getInstance();
        this.frameBuilder = this.interceptConfig.getFrameBuilder();
        this.insightEnabled = InsightStatus.isInsightEnabled();
    }
    
    /* Verify that the event is of interest to us */
    private boolean relevant(LifecycleEvent event) {
        // An event counts only when Insight was enabled at construction, its type is one of the
        // four watched names, and its source is a Context, which lifecycleEvent then casts.
        return this.insightEnabled && 
               ApplicationLifecycleCollectionListener.WATCHED_EVENTS.contains(event.getType()) &&
               event.getSource() instanceof Context;
    }

    public void lifecycleEvent(LifecycleEvent event) {
        if (relevant(event)) {
            final String eventType = event.getType();
            final String contextPath = ((Context)event.getSource()).getPath();
            createTraceForEvent(eventType, contextPath);
        }
    }
    
    /* Create a trace for the specified application lifecycle event.
     * 
     * @param eventType Name of lifecycle event, such as "before_start"
     * @param contextPath Context path of the application
     */
    private void createTraceForEvent(final String eventType, final String contextPath) {
        try {
            if (eventType.startsWith("before_")) {
                // The text is cut after the first underscore, so "before_start" becomes "start",
                // and that word appears in the operation label.
                beforeEvent(eventType.substring(eventType.indexOf("_") + 1), contextPath);
            } else if (eventType.startsWith("after_")){
                // After events need no event name; they only close the open frame and dispatch it.
                afterEvent(contextPath);
            }
        } catch (Throwable e) {
            // Any Throwable, including one from the frame builder or from dispatch, is logged
            // rather than rethrown, so the container's lifecycle processing carries on.
            ApplicationLifecycleCollectionListener.log.log(Level.SEVERE, "Exception while logging trace to dispatcher", e);
        }        
    }

    /* Begin frame for new Trace of an application lifecycle event in the FrameBuilder */
    private void beforeEvent(final String eventType, final String contextPath) {
        // The root context path "" is shown as "/" in the operation, while afterEvent names the
        // same application "ROOT"; "/shop" stays "/shop".
        final String application = !(contextPath.length() > 0 ? true : false) ? "/" : contextPath;

        final Operation operation = new LifecycleOperationBean(eventType, application);

        this.frameBuilder.enter(operation);
    }

    /* End frame for current Trace and dispatch it */
    private void afterEvent(final String contextPath) {
        final String applicationName = contextPath.length() > 0 ? contextPath.substring(1) : "ROOT";

        // Closes the frame that beforeEvent entered on the same FrameBuilder.
        final Frame lifecycleFrame = this.frameBuilder.exit();

        this.interceptConfig.dispatchTrace(applicationName, lifecycleFrame);
    }

    private static final Logger log = Logger.getLogger(ApplicationLifecycleCollectionListener.class.getName());
    /**
     * Filled by the constructor; static, so all listener instances share it.
     */
    private static final Set<String> WATCHED_EVENTS = new HashSet<String>();

    InterceptConfiguration interceptConfig;
    FrameBuilder frameBuilder;
    boolean insightEnabled;
}
