/*
 * Bundles one trace with the resources derived from it. The constructor builds application,
 * server, application-server, endpoint and application-server-endpoint resources and keeps them in
 * a map by resource type. The external resources, errors and tags passed in are stored alongside
 * them. The constructor rejects a server resource whose server name differs from the trace's. Read
 * accessors return copies or unmodifiable views, while errors and tags can still grow through the
 * add methods.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.intercept.application.ApplicationMetadataCache;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.resource.ApplicationEndPointResource;
import com.velrerix.insight.resource.ApplicationResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TraceAnalysis {
    private final Trace trace;
    private final ServerResource server;
    private final EndPointAnalysis endPointAnalysis;
    private final TimeRange responseTime;
    private final DataPoint responseTimePoint;
    private final Map<ResourceType, Resource> resources;
    private final Set<TraceTag> traceTags;
    private final List<TraceError> errors;
    private final ApplicationMetadataCache applicationMetadata;
    /**
     * Stored exactly as passed, without a copy, and returned as is by getExternalResources. It may
     * be null.
     */
    private Collection<Resource> externalResources;

    /**
     * Passes null errors and tags, which the full constructor turns into an empty list and an
     * empty set.
     */
    public TraceAnalysis(Trace traceValue, ServerResource sourceServer, EndPointAnalysis endPoint, Collection<Resource> extResources) {
        this(traceValue, sourceServer, endPoint, extResources, null, null);
    }

    public TraceAnalysis(Trace traceValue, ServerResource sourceServer, EndPointAnalysis endPoint, Collection<Resource> extResources,
            Collection<TraceError> traceErrors, Collection<TraceTag> tags) {
        // sanity check
        final ServerName srcName = sourceServer.getServer();
        final ServerName trcName = traceValue.getServer();
        // A mismatch between the two server names throws IllegalArgumentException before any field
        // is assigned.
        if (!ObjectUtil.typedEquals(srcName, trcName)) {
            throw new IllegalArgumentException("Trace server name (" + trcName + ") does not match the source server (" + srcName + ")");
        }
        this.trace = traceValue;
        this.server = sourceServer;
        this.endPointAnalysis = endPoint;
        this.externalResources = extResources;
        this.responseTime = traceValue.getRange();
        // The data point is derived once from the trace range and cached for getResponseTimePoint.
        this.responseTimePoint = DataPoint.dataPointFromRange(this.responseTime);
        this.resources = new HashMap<ResourceType, Resource>();

        // Copies the caller's tags into a set of its own, dropping duplicates. Null or empty input
        // gives an empty set that addTag can still grow.
        this.traceTags = (ListUtil.size(tags) > 0) ? new HashSet<TraceTag>(tags) : new HashSet<TraceTag>();

        // Copies the caller's errors into a list of its own, so later adds never touch the
        // caller's collection.
        this.errors = (ListUtil.size(traceErrors) > 0) ? new ArrayList<TraceError>(traceErrors)
                : new ArrayList<TraceError>();

        this.applicationMetadata = ApplicationMetadataCache.getInstance();

        // Must run last, because it reads trace, server, endPointAnalysis and applicationMetadata,
        // which are assigned above.
        addResources();
    }

    /**
     * Fills the five fixed resource types. The constructor ignores the returned map.
     */
    private Map<ResourceType, Resource> addResources() {
        final TraceSource traceSource=trace.getTraceSource();
        final ApplicationName appName = trace.getAppName();
        final String applicationLabel = applicationMetadata.getLabel(appName);
        // The application resource is keyed by the application name and labelled from the shared
        // metadata cache.
        final ApplicationResource application = new ApplicationResource(appName.makeKey(), applicationLabel);
        final ApplicationEndPointResource endpoint =
                new ApplicationEndPointResource(appName, endPointAnalysis.getEndPointName(),
                        endPointAnalysis.getResourceLabel(), traceSource);

        // create and add analyzed resources
        resources.put(ResourceType.APPLICATION, application);
        resources.put(ResourceType.SERVER, server);
        resources.put(ResourceType.APPLICATION_SERVER, new ApplicationServerResource(application, server));
        resources.put(ResourceType.APPLICATION_END_POINT, endpoint);
        resources.put(ResourceType.APPLICATION_SERVER_END_POINT,
                new ApplicationServerEndPointResource(application, server, endpoint, traceSource));

        return resources;
    }

    /**
     * Builds a fresh map from each resource type to that resource's key. Changing it does not
     * affect this analysis.
     */
    public Map<ResourceType, ResourceKey> getResourceKeys() {
        final Map<ResourceType, ResourceKey> res = new HashMap<ResourceType, ResourceKey>();
        for (final Map.Entry<ResourceType, Resource> ent : resources.entrySet()) {
            res.put(ent.getKey(), ent.getValue().getKey());
        }
        return res;
    }

    public ApplicationServerEndPointResource getEndPoint() {
        // The cast holds because addResources stores an ApplicationServerEndPointResource under
        // this type.
        return (ApplicationServerEndPointResource) resources.get(ResourceType.APPLICATION_SERVER_END_POINT);
    }

    public EndPointAnalysis getEndPointAnalysis() {
        return endPointAnalysis;
    }

    public TimeRange getResponseTime() {
        return responseTime;
    }

    /**
     * @return A {@link DataPoint} representing the response time range
     */
    public DataPoint getResponseTimePoint() {
        return responseTimePoint;
    }

    public Set<Resource> getResources() {
        // A fresh copy, so callers cannot alter the internal map through it.
        return new HashSet<Resource>(resources.values());
    }
    
    public Map<ResourceType, Resource> getResourceMap(){
    	// A read-only view that reflects the internal map rather than a snapshot.
    	return Collections.unmodifiableMap(resources);
    }

    public Resource getResource(ResourceType type) {
        return resources.get(type);
    }

    public boolean addError(TraceError error) {
        return errors.add(error);
    }

    /**
     * Null or empty input returns false without touching the list. Otherwise it returns the result
     * of addAll.
     */
    public boolean addErrors(Collection<? extends TraceError> traceErrors) {
        if (ListUtil.size(traceErrors) > 0) {
            return errors.addAll(traceErrors);
        } else {
            return false;
        }
    }

    public List<TraceError> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /**
     * True once any error came in through the constructor or the add methods.
     */
    public boolean isError() {
        return !errors.isEmpty();
    }

    public boolean addTag(TraceTag tag) {
        return traceTags.add(tag);
    }

    /**
     * Null or empty input returns false. Otherwise it returns true only if at least one tag was
     * new to the set.
     */
    public boolean addTags(Collection<? extends TraceTag> tags) {
        if (ListUtil.size(tags) > 0) {
            return traceTags.addAll(tags);
        } else {
            return false;
        }
    }

    public Set<TraceTag> getTraceTags() {
        return Collections.unmodifiableSet(traceTags);
    }

    public Trace getTrace() {
        return trace;
    }

    public Collection<Resource> getExternalResources() {
        return externalResources;
    }

}
