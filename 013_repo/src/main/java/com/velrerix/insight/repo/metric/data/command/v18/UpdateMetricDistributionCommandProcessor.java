/*
 * Adds a distribution value, already built and carried by the command, to the gauge metric data
 * for the command's key, which the repository creates if absent.
 */
package com.velrerix.insight.repo.metric.data.command.v18;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricDistributionCommand;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.data.gauge.GaugeMetricDataAdapter;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This processor adds a distribution value to a gauge metric.
 */
@InsightComponent
public class UpdateMetricDistributionCommandProcessor extends AbstractProcessor<UpdateMetricDistributionCommand> {
    private MetricDataRepo dataRepo;

    @Autowired
    public UpdateMetricDistributionCommandProcessor(MetricDataRepo metricDataRepo) {
        super(UpdateMetricDistributionCommand.class);
        this.dataRepo = metricDataRepo;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(UpdateMetricDistributionCommand command) {

        ResourceMetricKey key = command.getKey();
        // The data for the key must be a gauge adapter; a counter or any other kind makes the cast
        // throw ClassCastException and nothing is added.
        GaugeMetricDataAdapter mData = (GaugeMetricDataAdapter) dataRepo.createOrGetMetricData(key);

        // The command's value goes in unchanged as a one-element list, so no time range or point
        // is derived here.
        mData.addValues(Collections.singletonList(command.getValue()));

    }

}
