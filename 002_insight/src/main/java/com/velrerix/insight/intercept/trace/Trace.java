package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.metrics.CollectedResourceMetricPoints;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * One unit of work, e.g. a web request: the tree of frames it ran, which application on which
 * server ran it, and when. A trace carries no analysis of its own beyond its end point and source:
 * its errors, external resources and metrics are always still to be found.
 */
public class Trace implements TraceInterface, Serializable {
    /**
     * Private and leaves every field null, and nothing in this class calls it.
     */
    private Trace() {
        this(null, null, null, null, null, null);
    }

    private static final long serialVersionUID = -2704735934018823062L;
    private ServerName server;
    private ApplicationName appName;
    private final Date date;
    private final TraceId id;
    private final Frame rootFrame;
    private EndPointAnalysis endpoint;
    private TraceSource traceSource;
    private boolean sensitive;

    public Trace(ServerName server, ApplicationName appName, Date date, TraceId id, Frame rootFrame, EndPointAnalysis endpoint) {
        this.server = server;
        this.appName = appName;
        this.date = date;
        this.id = id;
        this.rootFrame = rootFrame;
        this.endpoint = endpoint;
    }

    /**
     * @return a trace made now on this server, whose name the dispatcher fills in
     * ({@link InterceptConfiguration#PLACEHOLDER_SERVER})
     */
    public static Trace newInstance(ApplicationName appName, TraceId id, Frame rootFrame) {
        // When a frame builder calls this, the date is the moment the root exited, not when it
        // entered.
        return new Trace(InterceptConfiguration.PLACEHOLDER_SERVER, appName, new Date(), id, rootFrame, resolveEndpointValue(rootFrame));
    }

    public static Trace newInstance(String appName, TraceId id, Frame rootFrame) {
        return newInstance(ApplicationName.valueOf(appName), id, rootFrame);
    }

    /**
     * A frame tree holds no end point analysis (the analyzers mark only the operation they found it
     * on, as "epSource"), so this gives null: the end point is left to be found from the frames.
     */
    public static EndPointAnalysis resolveEndpointValue(Frame rootFrame) {
        return null;
    }

    /**
     * Adds the keys of the external resources that analysis recorded on the trace's operations
     * (as "ResourceKey" and "ParentKey").
     */
    public void addExternalResourceKeys(Set<ResourceKey> keys) {
        // rootFrame must not be null here.
        addExternalResourceKeys(rootFrame, keys);
    }

    private static void addExternalResourceKeys(Frame frame, Set<ResourceKey> keys) {
        // Both keys of every operation are collected. Duplicates collapse in the set.
        for (String name : new String[] { "ResourceKey", "ParentKey" }) {
            // Every frame in the tree needs an operation, or this throws NullPointerException.
            String key = frame.getOperation().get(name, String.class);
            if (key != null) {
                keys.add(ResourceKey.valueOf(key));
            }
        }
        // Recursion goes as deep as the frames nest.
        for (Frame child : frame.getChildren()) {
            addExternalResourceKeys(child, keys);
        }
    }

    @Override
    public Trace asTrace() {
        return this;
    }

    @Override
    public TraceId getId() {
        return id;
    }

    @Override
    public ApplicationName getAppName() {
        return appName;
    }

    public void setAppName(ApplicationName appName) {
        this.appName = appName;
    }

    @Override
    public ServerName getServer() {
        return server;
    }

    public void setServer(ServerName server) {
        this.server = server;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public long getTimestamp() {
        // Milliseconds since the epoch. Throws if the trace was built with a null date.
        return date.getTime();
    }

    public Frame getRootFrame() {
        return rootFrame;
    }

    public TimeRange getRange() {
        // Until the root frame exits, this range starts and ends at the same time.
        return rootFrame.getRange();
    }

    /**
     * @return the label of the root frame's operation
     */
    public String getLabel() {
        return rootFrame.getOperation().getLabel();
    }

    public boolean isSensitive() {
        return sensitive;
    }

    /**
     * Marks a trace that must not be stored.
     */
    public void markSensitive() {
        sensitive = true;
    }

    @Override
    public EndPointAnalysis getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(EndPointAnalysis endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public TraceSource getTraceSource() {
        return traceSource;
    }

    public void setTraceSource(TraceSource traceSource) {
        this.traceSource = traceSource;
    }

    @Override
    public boolean isTraceSourceAnalysisRequired() {
        // Null means the source was not looked for. NONE means it was looked for and none found,
        // and needs no further analysis.
        return traceSource == null;
    }

    @Override
    public boolean isTraceErrorAnalysisRequired() {
        // Always true, because this class never holds errors, external resources or metrics.
        return true;
    }

    @Override
    public List<TraceError> getErrors() {
        return null;
    }

    @Override
    public boolean isExternalResourcesAnalysisRequired() {
        return true;
    }

    @Override
    public List<ExternalResourceDescriptor> getExternalResources() {
        return null;
    }

    @Override
    public boolean isMetricsAnalysisRequired() {
        return true;
    }

    @Override
    public List<CollectedResourceMetricPoints> getMetrics() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares ids only, whatever the frames hold. The id must not be null.
        return (o instanceof Trace) && id.equals(((Trace) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Trace[" + id + "](" + appName + ")";
    }
}
