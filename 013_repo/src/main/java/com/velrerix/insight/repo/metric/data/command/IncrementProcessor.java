/*
 * Adds the counter value carried by an increment command to the counter metric data for the
 * command's key, which the repository creates when it is missing. The command's key and value are
 * used as they come; no range, timestamp or point is derived here.
 */
package com.velrerix.insight.repo.metric.data.command;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.IncrementCommand;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.MetricRepo;
import com.velrerix.insight.repo.metric.data.counter.CounterMetricDataAdapter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Increments a counter. Use
 * {@link com.velrerix.insight.repo.metric.data.command.v18.UpdateMetricCommandProcessor}
 * instead.
 */
@InsightComponent
@Deprecated
public class IncrementProcessor extends AbstractProcessor<IncrementCommand> {
    private MetricDataRepo dataRepo;
    private MetricRepo metricRepo;

    @Autowired
    public IncrementProcessor(MetricDataRepo dataRepo, MetricRepo metricRepo) {
        super(IncrementCommand.class);
        this.dataRepo = dataRepo;
        this.metricRepo = metricRepo;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(IncrementCommand command) {

        ResourceMetricKey key = command.getResourceMetricKey();
        // Both casts assume a counter: a key holding another kind of metric data, or a command
        // value that is not a CounterMetricValue, fails with ClassCastException and nothing is
        // incremented.
        CounterMetricDataAdapter mData = (CounterMetricDataAdapter) dataRepo.createOrGetMetricData(key);
        mData.increment((CounterMetricValue) command.getValue());
    }

}
