/*
 * Applies an update to whichever kind of metric data the repository holds for the command's key,
 * creating that data when absent. The adapter's type picks the path: counters are incremented with
 * the command's counter value, gauges receive a one-point gauge value spanning the command's time
 * range, and any other adapter type leaves the command without effect.
 */
package com.velrerix.insight.repo.metric.data.command.v18;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.GaugeMetricValueBuilder;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.data.counter.CounterMetricDataAdapter;
import com.velrerix.insight.repo.metric.data.gauge.GaugeMetricDataAdapter;
import com.velrerix.insight.util.IDataPoint;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is a global end-point where all metrics are updated.
 * <p>
 * <b>IMPORTANT</b>: if a metric adapter is not found the processor will
 * attempt to create one
 *
 */
@InsightComponent
public class UpdateMetricCommandProcessor extends AbstractProcessor<UpdateMetricCommand> {
    private MetricDataRepo dataRepo;

    @Autowired
    public UpdateMetricCommandProcessor(MetricDataRepo metricDataRepo) {
        super(UpdateMetricCommand.class);
        this.dataRepo = metricDataRepo;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(UpdateMetricCommand command) {

        ResourceMetricKey key = command.getKey();
        // Checked by type below rather than cast directly, so an unexpected adapter kind is
        // ignored instead of throwing ClassCastException.
        MetricData adapter = dataRepo.createOrGetMetricData(key);

        // Counter is tested before gauge, so this order decides the path for an adapter that is
        // both.
        if (adapter instanceof CounterMetricDataAdapter) {
            CounterMetricDataAdapter mData = (CounterMetricDataAdapter) adapter;

            mData.increment(command.getCounterMetricValue());

        } else if (adapter instanceof GaugeMetricDataAdapter) {
            GaugeMetricDataAdapter mData = (GaugeMetricDataAdapter) adapter;

            IDataPoint point = command.getPoint();
            // Only the point's value is read; the stored range is the command's time range, not
            // anything taken from the point.
            GaugeMetricValue value =
                    new GaugeMetricValueBuilder(command.getTimeRange())
                            .addPoint(point.getValue())
                            .build();

            mData.addValues(Collections.singletonList(value));

        }

        // ignore the command if cannot recognize the metric adapter
    }
}
