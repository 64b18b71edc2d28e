package com.velrerix.insight.trace;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.util.ListUtil;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Fallback initializer for our {@link TraceFilterList}
 */
@InsightComponent
public class TraceFilterListFactory {
	public TraceFilterListFactory() {
		super();
	}

	/**
	 * Retrieve the current configuration's exclude-by-path and 
	 * create a {@link TraceFilterList} from it
	 * @param config The {@link InsightConfig} representing the configuration
	 * @return A {@link TraceFilterList} that will filter out all traces that the
	 * configuration dictates to
	 */
	public TraceFilterList createFromRepoConfig(InsightConfig config) {
		return createFromList(config.getExcludeTraceByPath());
	}

	public TraceFilterList createFromList(Collection<String> config) {
		Collection<TraceFilter>	filters=new LinkedList<TraceFilter>();
		// The unknown-application filter is always added, even when there are no path patterns. It
		// comes first, so it is checked before path matching.
		filters.add(makeUnknownApplicationTraceFilter());
		if (ListUtil.size(config) > 0) {
			filters.add(makeAntPathFilter(config));
		}

		return new TraceFilterList(filters);
	}

	public static TraceFilter makeAntPathFilter(InsightConfig config) {
		return makeAntPathFilter(config.getExcludeTraceByPath());
	}
	
	public static TraceFilter makeAntPathFilter(Collection<String> config) {
		// A null or empty pattern list gives the shared accepting filter, not an
		// AntPathTraceFilter with no patterns.
		if (ListUtil.size(config) <= 0) {
			return TraceFilter.ACCEPTING_FILTER;
		} else {
			return new AntPathTraceFilter(config);
		}
	}
	
	public static TraceFilter makeUnknownApplicationTraceFilter() {
		// Each call builds a new instance, and each instance registers itself as a listener with
		// the settings registry.
		return new UnknownApplicationTraceFilter();
	}
}
