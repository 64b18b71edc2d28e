package com.velrerix.insight.repo.trace;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.application.PurgeableRepo;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.util.time.DurationRange;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.List;
import java.util.Set;

/**
 * Repository interface to get access to traces.
 * 
 */
public interface TraceRepo extends PurgeableRepo {
	/**
	 * Fetches a sorted list of trace summaries specific to an application,
	 * where the traces must have a range that overlaps with the given range. 
	 * @param applicationName ApplicationName the application in question
	 * @param range range constraint
	 * @return list of trace summaries in the given range
	 */
	List<TraceSummary> findSummaries(ApplicationName applicationName, TimeRange range);
	
	/**
	 * Fetches a sorted list of trace summaries specific to an external resource,
	 * where the traces must have a range that overlaps with the given range.
	 * @param appName the application endpoint name, to make sure traces are for the same end point as
	 * the external resource 
	 * @param range range constraint
	 * @return sorted list of trace summaries
	 */
	List<TraceSummary> findExternalTraceSummaries(EndPointName appName, TimeRange range);
	
	/**
	 * fetches a sorted collection of trace summaries
	 * @param server server to constrain traces by
	 * @param range range to constrain traces by
	 * @return sorted list of trace summaries
	 */
	List<TraceSummary> findSummaries(ServerName server, TimeRange range);
	
	/**
	 * Fetches a sorted list of trace summaries.
	 * @return sorted list of trace summaries
	 */
	List<TraceSummary> findSummaries(ServerName serverName, ApplicationName applicationName, TimeRange range);
	
	/**
	 * fetches a sorted collection of trace summaries
	 * @param range range to constrain traces by
	 * @return sorted list of trace summaries
	 */
	List<TraceSummary> findSummaries(TimeRange range);
	
	/**
	 * Fetches a Trace for the given trace ID with nodes 
	 * 
	 * @param id The associated {@link TraceId}
	 * @return Corresponding {@link Trace}
	 */
	Trace findTrace(final TraceId id);
	
	/**
	 * Stores a trace whose resources are given as one main resource key.
	 */
	void storeTrace(Trace trace, ResourceKey mainResource, List<TraceError> traceErrors, Set<TraceTag> traceTags);
	
	/**
	 * Stores the given trace in the repository
	 */
	void storeTrace(Trace nodes, Set<ResourceKey> resourceAndTypes, List<TraceError> traceErrors, Set<TraceTag> traceTags);
	
	/*
	 * Removes data stored by this service
	 */
	@Override
	void removeStoredData();

	/**
	 * Drops traces at random until memory use is within the limit; minValue is passed to the
	 * implementation.
	 */
	int removeRandomTracesToLimitMemory(long memoryLimit, int minValue);

	TraceSummary findSummary(TraceId traceId);

	List<TraceSummary> findSummariesByTag(TraceTag tag, ResourceKey resource, TimeRange timeRange, int maxResults);

	List<TraceSummary> findRepresentativeSummariesByTag(TraceTag tag, ResourceKey resource, TimeRange range,
														int percentile);

	List<TraceSummary> findRepresentativeSummaries(ResourceKey endPoint, TimeRange range, DurationRange duration,
												   int percentile);

	Set<Resource> findResourcesWithTraces();

	/**
	 * Removes traces older than the cutoff time; minBatchSize is passed to the implementation.
	 */
	int removeTraces(Time cutoffTime, int minBatchSize);

	List<TraceSummary> findSummariesSortedByRangeLength(TimeRange timeRange, int maxResults);
	List<TraceSummary> findSummariesSortedByRangeLength(final ApplicationName appName, final TimeRange timeRange, final int maxResults) ;




}
