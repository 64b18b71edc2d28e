package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.ProbeContext;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregator;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregatorName;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Aggregators are tracked using a <code>ProbeEventAggregatorName</code> instead of a
 * <code>ProbeEventAggregator</code> object.  This way, if an aggregator is requested more than
 * once, the same aggregator is returned for the same name.
 * </p><p>
 * Just look up the aggregator using <code>ProbeContext.getEventAggregator(ProbeEventAggregatorName)</code>
 * </p>
 */

public class ProbeEventAggregatorList
{
	/**
	 * Keyed by name, so the aggregator's state (sources, events, started) persists between lookups
	 * for the life of this list.
	 */
	private Map<ProbeEventAggregatorName, ProbeEventAggregator> aggregators;
	private ProbeContext context;
			
	public ProbeEventAggregatorList(ProbeContext context)
	{
		aggregators = new HashMap<ProbeEventAggregatorName, ProbeEventAggregator>();
		this.context = context;
	}
	
	/**
	 *	Finds the aggregator that matches the aggregator name, creating it if needed.
	 *	@param name identifies the agg that you would like to get
	 *	@return the ProbeEventAggregator associated with this name 
	 */
	public ProbeEventAggregator get(ProbeEventAggregatorName name)
	{
		ProbeEventAggregator res = aggregators.get(name);
		if (res == null)
		{
			// The aggregator is created with this list's context, so its start() registers
			// listeners on that same context.
			res = new SimpleProbeEventAggregator(name, context);
			aggregators.put(name, res);
		}
		return res;
	}
}
