/*
 * Turns groups of metric values into fewer values by delegating to the calculator of each value's
 * metric. As a cell reducer, it merges the values of several cells into one cell for a
 * time-bearing address. Its overloads serve the cube manager: one produces a single value over a
 * range, one places values sparsely onto a granularity for storage, and one allocates values into
 * a fixed number of segments for reads.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCellReducer;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reduces CCell values using the metric's calculator.  NOTE - any values with coordinates that map
 * to the same CCell coordinates will be reduced to a single value.
 */
@InsightComponent
public class MetricCalculatorCCellReducer implements CCellReducer {
    public MetricCalculatorCCellReducer() {
        super();
    }

    @Override
    public CCell reduce(CAddress targetAddr, Collection<CCell> cells) {
        // The cast means this reducer only handles addresses that carry a time member; any other
        // address type throws ClassCastException.
        InsightCAddressWithTime addr=(InsightCAddressWithTime) targetAddr;
        if (cells.isEmpty()) {
            return CCell.NO_VALUE;
        }

        Collection<MetricValue> values=new ArrayList<MetricValue>();
        for(CCell cell : cells) {
            if (cell.hasValue()) {
                values.add(((InsightCCellValue) cell.getValue()).getValue());
            }
        }

        // Returns NO_VALUE both for an empty input and for input where no cell holds a value.
        if (values.isEmpty()) {
            return CCell.NO_VALUE;
        }

        // The value is computed over the time range of the target's time member, so a roll-up
        // spans its whole period, not just the span of its children.
        MetricValue value=reduceValues(addr.getMetric(), addr.getTime().getRange(), values);
        return new CCell(new InsightCCellValue(value));
    }


    public <T extends MetricValue> T reduceValues(MetricMember metric, TimeRange metricValueRange, Collection<T> values) {
        MetricCalculator<T> calculator=metric.getCalculator();
        return calculator.calculateFromValues(metricValueRange, values);
    }

    public <T extends MetricValue> List<T> reduceValues(MetricMember metric, Granularity gran, Collection<T> vals) {
    	// Values that land in the same granularity bucket are combined into one, which is how
    	// several writes to the same cell become a single value.
    	return metric.getCalculator().allocateSparsely(vals, gran);
    }

    public <T extends MetricValue> List<T> reduceValues(
            MetricMember metric, TimeRange range, int numSegments, Collection<T> vals) {
        return metric.getCalculator().allocate(vals, range, numSegments);
    }
}
