/*
 * Appends the ready-made gauge value carried by an update command to the gauge metric data for the
 * command's key, creating that data first if the repository has none.
 */
package com.velrerix.insight.repo.metric.data.command;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.UpdateGaugeCommand;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.data.gauge.GaugeMetricDataAdapter;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
@Deprecated
public class GaugeMetricDataProcessor extends AbstractProcessor<UpdateGaugeCommand> {
    private MetricDataRepo dataRepo;

    @Autowired
    public GaugeMetricDataProcessor(MetricDataRepo dataRepo) {
        super(UpdateGaugeCommand.class);
        this.dataRepo = dataRepo;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(UpdateGaugeCommand command) {

        ResourceMetricKey key = command.getResourceMetricKey();
        // A key whose data is not a gauge adapter makes this cast throw ClassCastException.
        GaugeMetricDataAdapter mData = (GaugeMetricDataAdapter) dataRepo.createOrGetMetricData(key);

        // The value is passed as it comes, in a one-element list, with no range or point derived
        // here.
        mData.addValues(Collections.singletonList(command.getValue()));
    }

}
