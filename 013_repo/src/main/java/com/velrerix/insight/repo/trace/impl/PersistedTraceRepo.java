/*
 * Stores traces with their searchable summaries and answers queries over them, using separate
 * trace and summary DAOs. Storing serializes the whole trace into one persisted record, then
 * resolves each resource key to a resource. It turns the trace's tags into persisted tags and
 * writes one summary per key, carrying end-point or external-resource details. Queries mostly pass
 * through to the summary DAO and convert the results with the summary utility, while findTrace
 * deserializes the stored bytes. The class-level read-only transaction covers every method except
 * those that store or remove data, which declare writable transactions.
 */
package com.velrerix.insight.repo.trace.impl;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.exception.InsightRuntimeException;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.repo.resource.persist.ResourceDAO;
import com.velrerix.insight.repo.tag.Tag;
import com.velrerix.insight.repo.tag.persist.PersistedTag;
import com.velrerix.insight.repo.tag.persist.TagRepo;
import com.velrerix.insight.repo.trace.TraceDAO;
import com.velrerix.insight.repo.trace.TraceRepo;
import com.velrerix.insight.repo.trace.TraceSummary;
import com.velrerix.insight.repo.trace.TraceSummaryDAO;
import com.velrerix.insight.repo.trace.persist.PersistedTrace;
import com.velrerix.insight.repo.trace.persist.PersistedTraceSummary;
import com.velrerix.insight.repo.trace.persist.PersistedTraceSummaryUtil;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.trace.TraceSerializer;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.time.DurationRange;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly=true)
@InsightComponent
public class PersistedTraceRepo implements TraceRepo {

    /**
     * Limit handed to the string utility when it shortens a single error's message for the
     * summary.
     */
    public static final int MAX_ERROR_TEXT_LENGTH = 255;

    private final Logger log = LoggerFactory.getLogger(getClass());
    private TraceSummaryDAO summaryDao;
    private TraceDAO traceDao;
    private ResourceDAO resourceDao;
    private ResourceRepo resourceRepo;
    private TagRepo tagRepo;
    /**
     * Built with this class's class loader by default; the package-private setter below can
     * replace it.
     */
    private TraceSerializer serializer = new TraceSerializer(PersistedTraceRepo.class.getClassLoader());
    private PersistedTraceSummaryUtil util;

    @Autowired
    public PersistedTraceRepo(TraceSummaryDAO daoSummary,
            TraceDAO daoTrace,
            ResourceDAO daoResource,
            TagRepo repoTag,
            ResourceRepo repoResource,
            PersistedTraceSummaryUtil summaryUtil) {
        this.summaryDao = daoSummary;
        this.traceDao = daoTrace;
        this.resourceDao = daoResource;
        this.tagRepo = repoTag;
        this.resourceRepo = repoResource;
        this.util = summaryUtil;
    }

    /**
     * Package-private, so code in the same package can swap the serializer without going through
     * the constructor.
     */
    void setSerializer(TraceSerializer traceSerializer) {
        this.serializer = traceSerializer;
    }

    /**
     * {@inheritDoc}
     * As opposed to {@link #storeTrace(Trace, Set, List, Set)} this method
     * should be called from within existing transactional context.
     */
    @Override
    public void storeTrace(Trace trace,
                           ResourceKey resourceKey,
                           List<TraceError> errors,
                           Set<TraceTag> tags) {
        // Wraps the single key in a one-element set and delegates, so both overloads share the
        // same storage steps.
        storeTrace(trace, Collections.singleton(resourceKey), errors, tags);
    }

    @Override
    @Transactional(readOnly = false)
    public void storeTrace(Trace trace,
                           Set<ResourceKey> resourceKeys,
                           List<TraceError> errors,
                           Set<TraceTag> tags) {
        // Store the Trace in the DAO
        byte[] traceBytes;
        try {
            // A serialization failure is rethrown unchecked before any DAO call, so nothing has
            // been written when it happens.
            traceBytes = serializer.serialize(trace);
        } catch (IOException e) {
            throw new RuntimeException("Error serializing trace", e);
        }
        // The trace record is stored once, before the loop, however many resource keys are given;
        // with an empty key set only this record is written.
        PersistedTrace persistedTrace =
                new PersistedTrace(trace.getId(), new Time(trace.getDate()), traceBytes);
        traceDao.storeTrace(persistedTrace);

        for (ResourceKey resourceKey : resourceKeys) {
            // A null resource stops the whole store with an exception naming the trace, server and
            // key; summaries for keys handled earlier in the loop have already been passed to the
            // DAO.
            Resource resource = resourceRepo.findOrCreateResource(resourceKey);
            if (resource == null) {
                throw new InsightRuntimeException(
                        "Unable to store trace[" + trace.getId() + "] from server [" +
                        trace.getServer() + "]: It depends on " +
                        "resource [" + resourceKey.getKey() +
                        "] which can't be found");
            }
            ApplicationServerEndPointResource endPoint = null;
            EndpointApplicationServerExternalResource extResource = null;
            // Only these two resource kinds select a summary shape; whichever one matches is kept
            // for building the summary below.
            if (resource instanceof ApplicationServerEndPointResource) {
                endPoint = (ApplicationServerEndPointResource) resourceRepo.findOrCreateResource(resourceKey);
            } else if (resource instanceof EndpointApplicationServerExternalResource) {
                extResource = (EndpointApplicationServerExternalResource) resourceRepo.findOrCreateResource(resourceKey);
            }

            // The persisted tag set is rebuilt for each resource key from the same trace tags, and
            // equal persisted tags collapse into one entry in the HashSet.
            Set<PersistedTag> persistedTags = new HashSet<PersistedTag>(tags.size());
            for (TraceTag tag : tags) {
                PersistedTag pTag = tagRepo.findOrCreateTag(new Tag(tag.getTag()));
                persistedTags.add(pTag);
            }

            // Store the TraceSummary for our primary resource
            PersistedTraceSummary summary = null;
            // End-point summaries record only the end-point name; external-resource summaries
            // below add the external name, type, host, port, vendor, direction, destination and
            // parent details.
            if (endPoint != null) {
                // errorText supplies text only when there is exactly one error; with zero or
                // several errors the summary keeps the count and no text.
                summary =
                        new PersistedTraceSummary(trace.getLabel(),
                                persistedTrace.getTraceId(),
                                trace.getRange(),
                                ListUtil.size(errors),
                                errorText(errors),
                                persistedTags, trace.getServer(), trace.getAppName(), endPoint.getEndPointName());
            } else if (extResource != null) {
                summary =
                        new PersistedTraceSummary(trace.getLabel(),
                                persistedTrace.getTraceId(),
                                trace.getRange(),
                                ListUtil.size(errors),
                                errorText(errors),
                                persistedTags,
                                trace.getServer(),
                                trace.getAppName(),
                                extResource.getEndPointKey().getEndPointName(),
                                extResource.getExternalName(),
                                extResource.getExternalType(),
                                extResource.getHost(),
                                extResource.getPort(),
                                extResource.getVendor(),
                                extResource.isIncoming(),
                                extResource.getDestination(),
                                extResource.getParent(),
                                extResource.isParent());
            }
            // One summary is written per resource key, and each points at the same persisted trace
            // id.
            summaryDao.storeTraceSummary(summary);
        }
    }

    @Override
    public List<TraceSummary> findSummaries(TimeRange range) {
        // Each finder hands the DAO result to the summary utility, which converts persisted
        // summaries into the TraceSummary type returned to callers.
        return util.convertPersistedSummaries(summaryDao.findSummaries(range));
    }

    @Override
    public List<TraceSummary> findSummaries(ApplicationName app, TimeRange range) {
        return util.convertPersistedSummaries(summaryDao.findSummariesByApp(range, app));
    }
    
    @Override
    public List<TraceSummary> findExternalTraceSummaries(EndPointName ep, TimeRange range) {
        return util.convertPersistedSummaries(summaryDao.findExternalResourceSummariesSortedByRangeLength(ep, range));
    }

    @Override
    public List<TraceSummary> findSummaries(ServerName server, TimeRange range) {
        return util.convertPersistedSummaries(summaryDao.findSummariesByServer(range, server));
    }

    @Override
    public List<TraceSummary> findSummaries(ServerName server,
            ApplicationName app, TimeRange range) {
        return util.convertPersistedSummaries(summaryDao.findSummariesByAppServer(range, app, server));
    }

    @Override
    public Trace findTrace(TraceId id) {
        // A missing trace yields null rather than an exception, while stored bytes that fail to
        // deserialize are rethrown unchecked.
        PersistedTrace trace = traceDao.findTrace(id);
        if (trace == null) {
            return null;
        }
        try {
            return serializer.deserialize(trace.getTraceBytes());
        } catch (IOException e) {
            throw new RuntimeException("Error serializing trace", e);
        }
    }

    @Override
    public TraceSummary findSummary(TraceId id) {
        PersistedTraceSummary summary = summaryDao.findTraceSummary(id);
        if (summary == null) {
            return null;
        }
        return util.convertPersistedSummary(summary);
    }

    @Override
    @Transactional(readOnly=false)
    public void removeStoredData() {
        // Clears both the trace records and the summaries inside one writable transaction.
        traceDao.removeStoredData();
        summaryDao.removeStoredData();
    }

    @Override
    @Transactional(readOnly=false)
    public int removeTraces(Time endTime, int maxTraces) {
        // Returns the count the summary DAO reports for the given end time and limit.
        return summaryDao.removeTraceSummaries(endTime, maxTraces);
    }

    @Transactional(readOnly=false)
    @Override
    public int removeRandomTracesToLimitMemory(long thresholdBytes,
            int maxTraces) {
        // Check to see how many traces exceed the limit
        int numToRemove = traceDao.getCountExceedingMemoryThreshold(thresholdBytes);
        // Zero means nothing is over the threshold, so no candidate query or delete is made.
        if (numToRemove == 0) {
            return 0;
        }

        // Use a maximum number of traces to remove so to prevent a sweep in one attempt
        numToRemove = Math.min(numToRemove, maxTraces);

        // Get random IDs of data to remove
        Set<TraceId> ids = traceDao.findTraceCandidatesForAgeOut(numToRemove);
        // Removal goes through the chosen ids. For example, 40 traces over the threshold with
        // maxTraces 10 asks for 10 candidate ids and returns the DAO's removal count.
        return summaryDao.removeTraceSummaries(ids);
    }

    @Override
    public List<TraceSummary> findSummariesSortedByRangeLength(TimeRange range, int maxResults) {
        return util.convertPersistedSummaries(summaryDao.findSummariesSortedByRangeLength(range, maxResults));
    }

    @Override
    public List<TraceSummary> findSummariesSortedByRangeLength(
            ApplicationName app, TimeRange range, int maxResults) {
        return util.convertPersistedSummaries(summaryDao.findSummariesSortedByRangeLength(app,range,maxResults));
       }

    @Override
    public List<TraceSummary> findSummariesByTag(TraceTag tag, ResourceKey root, TimeRange range, int maxResults) {
        // The plain tag search shares the representative-summary query.
        return findRepresentativeSummariesByTag(tag, root, range, maxResults);

    }

    @Override
    public List<TraceSummary> findRepresentativeSummariesByTag(TraceTag tag, ResourceKey root, TimeRange range, int maxResults) {
        // The root key is first turned into its stored resource, and the summary query is then
        // given that resource, the tag wrapped as a Tag, the range and the result limit.
        Resource resource = resourceDao.getResource(root).getResource();
        Collection<PersistedTraceSummary> summaries = summaryDao.findByTagAndSubtree(new Tag(tag.getTag()),
                                                                                    resource, range, maxResults);
        // Results are copied into an ArrayList before conversion, which keeps the DAO's iteration
        // order.
        return util.convertPersistedSummaries(new ArrayList<PersistedTraceSummary>(summaries));
    }

    @Override
    public List<TraceSummary> findRepresentativeSummaries(ResourceKey root, TimeRange range,
            DurationRange duration, int maxResults) {
        // Follows the same pattern as the tag search, but selects by a duration range instead of a
        // tag.
        Resource resource = resourceDao.getResource(root).getResource();
        Collection<PersistedTraceSummary> summaries = summaryDao.findByDuration(resource, range, duration, maxResults);
        return util.convertPersistedSummaries(new ArrayList<PersistedTraceSummary>(summaries));
    }

    private String errorText(List<TraceError> errors) {
        // Text is kept only when there is exactly one error, so a list of two errors gives null. A
        // single message is shortened by StringUtil.chopTailAndEllipsify, with
        // MAX_ERROR_TEXT_LENGTH as the limit.
        if (ListUtil.size(errors) != 1) {
            return null;
        }
        TraceError traceError = errors.get(0);
        return StringUtil.chopTailAndEllipsify(traceError.getMessage(),MAX_ERROR_TEXT_LENGTH);
    }

    @Override
    public Set<Resource> findResourcesWithTraces() {
        // Keys that the resource repository cannot resolve are logged as errors and left out, so
        // the result can be smaller than the number of keys.
        Collection<ResourceKey> resources = summaryDao.findResourcesWithTraces();
        Set<Resource> res = new HashSet<Resource>(resources.size());
        for(ResourceKey key : resources) {
            Resource resourceKey = resourceRepo.findResource(key);
            if (resourceKey != null) {
                res.add(resourceKey);
            } else {
                log.error("findResourcesWithTraces found a key but resourceRepo cant find the resource. Key: " + key);
            }
        }
        return res;
    }
}
