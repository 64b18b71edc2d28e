/*
 * Declares the persistence operations for trace summaries, working in terms of
 * PersistedTraceSummary. It covers id lookup, storing, tagging, removal, statistics and queries
 * filtered by time range, application, server, tag, resource subtree or duration. No behaviour is
 * defined here; implementations supply it.
 */
package com.velrerix.insight.repo.trace;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.tag.Tag;
import com.velrerix.insight.repo.tag.persist.PersistedTag;
import com.velrerix.insight.repo.trace.persist.PersistedTraceSummary;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.time.DurationRange;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TraceSummaryDAO {

	/**
	 * @return the traces
	 */
	Collection<PersistedTraceSummary> findAll();

	/**
	 * Both this and findTraceSummary look a summary up by its TraceId.
	 */
	PersistedTraceSummary getTraceSummary(TraceId id);
	
	PersistedTraceSummary findTraceSummary(TraceId id);

	void storeTraceSummary(PersistedTraceSummary summary);
	
	void removeStoredData();
	
	/**
	 * One removal overload takes a cutoff time and a cap named maxTraces, and the other takes an
	 * explicit set of ids; both return an int.
	 */
	int removeTraceSummaries(Time cutoffTime, int maxTraces);

	int removeTraceSummaries(Set<TraceId> traceIds);
	
	List<PersistedTraceSummary> findSummaries(TimeRange range);

	List<PersistedTraceSummary> findSummaries(Time time, int maxResults);

	/**
	 * setTags and addTags both take a summary and a set of persisted tags.
	 */
	void setTags(PersistedTraceSummary summary, Set<PersistedTag> tags);

	void addTags(PersistedTraceSummary summary, Set< PersistedTag> tags);

	Collection<PersistedTraceSummary> findByTag(Tag tag);

	/**
	 * Besides the tag, the caller supplies a root resource, a time range and a result limit.
	 */
	Collection<PersistedTraceSummary> findByTagAndSubtree(Tag tag, Resource root, TimeRange range, int limit);

	/**
	 * Filters on a duration range within a resource subtree and a time range, capped by limit.
	 */
	Collection<PersistedTraceSummary> findByDuration(Resource root, TimeRange range, DurationRange durRange, int limit);

	List<ApplicationStat> getStats();

	/**
	 * These three queries narrow a time range by application, by server, or by both.
	 */
	List<PersistedTraceSummary> findSummariesByApp(TimeRange range, ApplicationName applicationName);
	List<PersistedTraceSummary> findSummariesByServer(TimeRange range, ServerName serverName);
	List<PersistedTraceSummary> findSummariesByAppServer(TimeRange range, ApplicationName applicationName, ServerName serverName);

	/**
	 * Returns resource keys, whereas TraceRepo.findResourcesWithTraces returns a Set of Resource.
	 */
	Collection<ResourceKey> findResourcesWithTraces();

	List<PersistedTraceSummary> findSummariesSortedByRangeLength(TimeRange timeRange, int maxResults);
	
	List<PersistedTraceSummary> findSummariesSortedByRangeLength(final ApplicationName appName, final TimeRange timeRange, final int maxResults);
	
	/**
	 * Unlike the two overloads above, this one takes no maxResults argument.
	 */
	List<PersistedTraceSummary> findExternalResourceSummariesSortedByRangeLength(EndPointName appName,
			final TimeRange timeRange); 
}
