/*
 * Stores a single data point in a gauge metric by turning it into a one-point gauge value over a
 * time range. The metric data for the command's key is created or fetched from the repository, the
 * range starts at the point's timestamp and lasts as many milliseconds as the point's value, and
 * the resulting value is appended to the gauge data.
 */
package com.velrerix.insight.repo.metric.data.command;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.GaugeMetricValueBuilder;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.AddPointCommand;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.data.gauge.GaugeMetricDataAdapter;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds a point into a metric. Use
 * {@link com.velrerix.insight.repo.metric.data.command.v18.UpdateMetricCommandProcessor}
 * instead.
 */
@InsightComponent
@Deprecated
public class AddPointProcessor extends AbstractProcessor<AddPointCommand> {
    private MetricDataRepo dataRepo;

    @Autowired
    public AddPointProcessor(MetricDataRepo dataRepo) {
        super(AddPointCommand.class);
        this.dataRepo = dataRepo;
    }


    @Override
    @InsightEndPoint
    public void executeCommand(AddPointCommand command) {
        ResourceMetricKey key = command.getResourceMetricKey();
        // The cast requires the key's data to be a gauge adapter; any other kind throws
        // ClassCastException here, before anything is stored.
        GaugeMetricDataAdapter mData = (GaugeMetricDataAdapter) dataRepo.createOrGetMetricData(key);

        DataPoint point = command.getPoint();

        //generate an arbitrary time range for the point.
        Time rangeStart = point.getTimeStamp();
        // The double value is truncated to whole milliseconds: a value of 2.7 gives a range ending
        // 2 ms after the timestamp, while 0.4 gives 0 ms and so reaches the widening step below.
        Time rangeEnd = rangeStart.plus(Time.inMillis((int)point.getValue()));
        if(rangeEnd.equals(rangeStart)) {
            rangeEnd = rangeEnd.plus(Time.inNanos(1L)); // make the range length >= 1 nanosecond
        }
        TimeRange pointRange = TimeRange.between(rangeStart, rangeEnd);

        // The builder gets the untruncated value, so a point of 2.7 is stored as 2.7 even though
        // its range is only 2 ms long.
        GaugeMetricValue value = new GaugeMetricValueBuilder(pointRange).addPoint(point.getValue()).build();

        mData.addValues(Collections.singletonList(value));
    }

}
