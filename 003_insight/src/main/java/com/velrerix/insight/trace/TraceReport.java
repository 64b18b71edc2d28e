/*
 * Pairs one ServerName with an unmodifiable list of traces. The public constructors narrow their
 * inputs step by step, from a trace to its server and from one trace to a singleton list, and all
 * end in the private constructor, which rejects a missing server or list with an
 * IllegalStateException from Assert.state.
 */
package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.util.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;

/**
 * <P>Holds a {@link List} of {@link TraceInterface}s that originated from
 * a single {@link ServerName}
 */
public class TraceReport
{
    private final ServerName server;
    private final List<TraceInterface> traces;

    public TraceReport(TraceInterface traceAccess) {
        this((traceAccess == null) ? null : traceAccess.asTrace(), traceAccess);
    }

    public TraceReport(Trace trace, TraceInterface traceAccess) {
        this((trace == null) ? null : trace.getServer(), traceAccess);
    }

    public TraceReport(ServerName serverName, TraceInterface traceAccess) {
        // This resolves to the private List constructor, so a null trace gives a null list and
        // fails the traces check rather than producing an empty report.
        this(serverName, (traceAccess == null) ? null : Collections.singletonList(traceAccess));
    }

    public TraceReport(ServerName serverName, Collection<? extends TraceInterface> reportedTraces) {
    	// Empty input becomes an empty list; otherwise the traces are copied into a new ArrayList.
    	this(serverName, (ListUtil.size(reportedTraces) <= 0) ? Collections.<TraceInterface>emptyList() : new ArrayList<TraceInterface>(reportedTraces));
    }

    private TraceReport(ServerName serverName, List<TraceInterface> reportedTraces) {
    	Assert.state(serverName != null, "No server specified");
    	Assert.state(reportedTraces != null, "No traces list");
        server=serverName;
        traces=Collections.unmodifiableList(reportedTraces);
    }
    
    public ServerName getServerName() {
        return server;
    }

    public List<TraceInterface> getTraces() {
        return traces;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getServerName() + ": " + getTraces();
    }
}
