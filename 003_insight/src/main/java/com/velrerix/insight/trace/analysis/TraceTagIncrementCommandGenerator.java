package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Generates an {@link UpdateMetricCommand} for every
 * {@link TraceTag} in the analysis. It uses the {@link TraceTag#getMetricKey()}
 * adding a {@link ResourceKey} of the endpoint + value of 1.0 for the trace's
 * response time 
 */
@InsightComponent
public class TraceTagIncrementCommandGenerator implements CommandGenerator<UpdateMetricCommand> {

	public TraceTagIncrementCommandGenerator() {
		// Empty constructor
	}

	/**
	 * @param analysis The {@link TraceAnalysis} to generate the tag(s) commands
	 * @return Commands for the trace tags - empty list if no tags
	 */
	@Override
	public List<UpdateMetricCommand> generateCommands(TraceAnalysis analysis) {
		List<MetricKey> tagMetricKeys = getMetricsForTags(analysis.getTraceTags());
		// Exactly one command per tag, with none when there are no tags; a null tag set throws in
		// getMetricsForTags.
		List<UpdateMetricCommand> commands = new ArrayList<UpdateMetricCommand>(tagMetricKeys.size());
		TimeRange responseTime = analysis.getResponseTime();
		// Every tag counter is keyed by the trace's end point, so the same tag on different end
		// points is counted separately.
		ResourceKey resourceKey = analysis.getEndPoint().getKey();
		for (MetricKey tagMetricKey : tagMetricKeys) {
			ResourceMetricKey rmKey = ResourceMetricKey.valueOf(resourceKey, tagMetricKey);
			// Each trace adds 1.0 to a counter over the trace's response time range, so three
			// tagged traces give a count of 3.
			CounterMetricValue value = new CounterMetricValue(responseTime, 1.0);
			commands.add(new UpdateMetricCommand(rmKey, value));
		}
		return commands;
	}

	private List<MetricKey> getMetricsForTags(Set<TraceTag> tags) {
		List<MetricKey> res = new ArrayList<MetricKey>(tags.size());
		for (TraceTag tag : tags) {
			res.add(tag.getMetricKey());
		}
		return res;
	}
}
