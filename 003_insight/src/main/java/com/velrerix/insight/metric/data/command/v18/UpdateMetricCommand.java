/*
 * Carries one metric update as a resource key, metric key, time range and double value, and writes
 * itself in its own externalized format. It can be built from a counter value, from a data point
 * or from the parts directly, and all three paths go through setKey, setTimeRange and setValue.
 * The composite key, the data point and the counter value are transient views. Each is rebuilt
 * from the stored fields on first use and then cached, so after deserialization they come from the
 * fields read back.
 */
package com.velrerix.insight.metric.data.command.v18;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UpdateMetricCommand implements Command, Externalizable {
    private static final long serialVersionUID = 6670187654557433875L;

    private ResourceKey resource;
    private MetricKey metric;
    private TimeRange range;
    private double value;

    /**
     * Not written by writeExternal; when it is null, getKey rebuilds it from resource and metric.
     */
    private transient ResourceMetricKey key;
    private transient IDataPoint point;
    private transient CounterMetricValue counter;

    public UpdateMetricCommand() {
        super();
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.METRICS;
    }

    public UpdateMetricCommand(ResourceMetricKey resourceKey, CounterMetricValue counterValue) {
        // Takes the range and value from the counter, but the counter field itself stays null
        // until getCounterMetricValue builds a new one.
        this(resourceKey, counterValue.getRange(), counterValue.getValue());
    }

    public UpdateMetricCommand(ResourceMetricKey resourceKey, DataPoint dataPoint) {
        this(resourceKey, createRangeFromPoint(dataPoint), dataPoint.getValue());
    }

    public UpdateMetricCommand(ResourceMetricKey resourceKey, TimeRange timeRange, double metricValue) {
        setKey(resourceKey);
        setTimeRange(timeRange);
        setValue(metricValue);
    }

    public ResourceMetricKey getKey() {
        if (key != null) return key;
        key = ResourceMetricKey.valueOf(resource, metric);
        return key;
    }

    void setKey(ResourceMetricKey resourceKey) {
        key = resourceKey;
        // Splits the composite key into the two parts that are serialized, keeping the cached key
        // in step with them.
        resource = resourceKey.getResourceKey();
        metric = resourceKey.getMetricKey();
    }

    public TimeRange getTimeRange() {
        return range;
    }

    void setTimeRange(TimeRange timeRange) {
        range = timeRange;
    }

    public boolean isCounter() {
        // A metric counts as a counter only when its type string is exactly "counter".
        return "counter".equals(getKey().getMetricKey().getType());
    }

    public CounterMetricValue getCounterMetricValue() {
        if (counter != null) return counter;
        counter = new CounterMetricValue(getTimeRange(), value);
        return counter;
    }

    private static TimeRange createRangeFromPoint(IDataPoint point) {
        Time rangeStart = point.getTimeStamp();
        // The end lies the point's value, in milliseconds, after its timestamp, with the int cast
        // truncating toward zero: a value of 250.7 gives a 250 ms range.
        Time rangeEnd = rangeStart.plus(Time.inMillis((int)point.getValue()));
        // A value such as 0.4 truncates to 0 ms, so the end is pushed 1 ns past the start and the
        // start and end always differ.
        if (rangeEnd.equals(rangeStart)) {
            rangeEnd = rangeEnd.plus(Time.inNanos(1L));
        }

        return TimeRange.between(rangeStart, rangeEnd);
    }

    public IDataPoint getPoint() {
        if (point != null) return point;
        // The point is placed at the range start, so a command built from a data point gives back
        // that point's timestamp and value.
        point = DataPoint.dp(range.getStartTime(), value);
        return point;
    }

    public double getValue() {
        return value;
    }

    private void setValue(double metricValue) {
        value = metricValue;
    }

    public ResourceKey getResource() {
        return resource;
    }

    void setResource(ResourceKey resourceKey) {
        resource = resourceKey;
    }

    public MetricKey getMetric() {
        return metric;
    }

    void setMetric(MetricKey metricKey) {
        metric = metricKey;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version is written first so readExternal can refuse data from a different class
        // version. Resource and metric go out as their string keys, so both must be non-null.
        out.writeLong(serialVersionUID);
        out.writeObject(resource.getKey());
        out.writeObject(metric.getKey());
        out.writeObject(range);
        out.writeDouble(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long version = in.readLong();
        // A mismatch throws IllegalStateException before any field is read, and the fields must
        // then be read in the order writeExternal wrote them.
        if (version != serialVersionUID)
            throw new IllegalStateException("Unable to deserialize ScalarMetricCommand; unexpected serialVersionUID: " + version);
        resource = ResourceKey.valueOf((String)in.readObject());
        metric = MetricKey.valueOf((String)in.readObject());
        range = (TimeRange)in.readObject();
        value = in.readDouble();
    }

    @Override
    public String toString() {
        return "UpdateMetricCommand{" +
            "metric='" + getMetric() + "'" +
            "resource='" + getResource() + "'" +
            ", value=" + getValue() +
            ", range=" + getTimeRange() +
            "}";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (getClass() != obj.getClass()) return false;
        UpdateMetricCommand other = (UpdateMetricCommand)obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return (Double.compare(getValue(), other.getValue()) == 0) &&
            ObjectUtil.typedEquals(getMetric(), other.getMetric()) &&
            ObjectUtil.typedEquals(getTimeRange(), other.getTimeRange()) &&
            ObjectUtil.typedEquals(getResource(), other.getResource());
    }

    @Override
    public int hashCode() {
        int result = ObjectUtil.hashCode(getTimeRange());
        result = 31 * result + MathUtil.hashValue(getValue());
        result = 31 * result + ObjectUtil.hashCode(getResource());
        result = 31 * result + ObjectUtil.hashCode(getMetric());
        return result;
    }

}
