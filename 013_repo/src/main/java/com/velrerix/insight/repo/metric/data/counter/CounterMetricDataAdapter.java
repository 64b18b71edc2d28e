/*
 * Wraps counter values for one resource at one cube address. increment sends a single value
 * through the inherited addValues. getValueRepresenting reports the count of the rolled-up value
 * for a range. createBoxForValue turns each value into a box that holds its count and its rate per
 * minute.
 */
package com.velrerix.insight.repo.metric.data.counter;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCubeManager;
import com.velrerix.insight.repo.metric.data.chronur.MetricDataAdapter;
import com.velrerix.insight.util.boxplot.Box;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collections;

/**
 * Adapter for dealing with {@link CounterMetricValue} data.
 */
public class CounterMetricDataAdapter extends MetricDataAdapter<CounterMetricValue> {
	protected CounterMetricDataAdapter () {
		super();
	}

	public CounterMetricDataAdapter(InsightCCubeManager cubeMan, ResourceKey rKey, InsightCAddress addr, boolean readOnly) {
		super(MetricDataType.COUNTER, cubeMan, addr, rKey, readOnly);
	}

	public void increment (CounterMetricValue val) {
		addValues(Collections.singletonList(val));
	}

	@Override
	public double getValueRepresenting(final TimeRange range) {
		// The representative figure is the rollup's count over the range, not its summed value.
		return getRollupValue(range).getCount();
	}

	@Override
	protected Box createBoxForValue(CounterMetricValue val) {
		TimeRange valRange = val.getRange();
		// The rate is per minute of the value's own range; e.g. a value of 30 over a 2-minute
		// range gives 15.
		double rate = val.getValue() / valRange.getDurationFractionalMinutes();
		return new Box((long) val.getCount(), rate, valRange);
	}
}
