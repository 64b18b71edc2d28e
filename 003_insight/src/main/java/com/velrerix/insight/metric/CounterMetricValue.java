/*
 * Holds one count over a time range and exposes it both as a metric value and as a data point
 * stamped at the range start in seconds. allocateWeighted splits the count across other ranges by
 * overlap. Equality and hashing use the count and the range, while ordering uses only the start
 * time. Serialization writes a version tag ahead of the fields so readExternal can reject streams
 * with a different tag.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;
import com.velrerix.insight.util.time.TimeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * A {@link MetricValue} that stores a single count.
 * 
 * <P>
 * When merging metric values the recorded counts are summed together
 * The {@link CounterMetricValueFactory} is used to merge them together.
 */
public class CounterMetricValue implements MetricValue<MutableCounterMetricValue>, IDataPoint, Comparable<CounterMetricValue>, Externalizable {
    private static final long serialVersionUID = -8775118096718514043L;
    private TimeRange range;

    private double count;
    /**
     * Built on the first getDataPoint call. It is transient, so it is rebuilt after
     * deserialization, and volatile, so a cached point is visible to other threads.
     */
    private transient volatile IDataPoint dataPoint;

    /**
     * Externalizable requires a public no-arg constructor; readExternal then fills the fields.
     */
    public CounterMetricValue() {
        super();
    }
    
    public CounterMetricValue (final TimeRange timeRange, final double countValue) {
        range = timeRange;
        count = countValue;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValue#getRange()
     */
    public TimeRange getRange() {
        return range;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.util.IDataPoint#getDataPoint()
     */
    public IDataPoint getDataPoint() {
        if (dataPoint == null) {
            // The range start is held in nanoseconds but the data point takes seconds, hence the
            // conversion.
            dataPoint = new DataPoint(TimeUtil.nanosToSeconds(range.getStart()), count);
        }
        return dataPoint;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.util.IDataPoint#getTime()
     */
    public int getTime() {
        return range.getStartTime().getSeconds();
    }

    public double getCount() {
        return count;
    }

    public double getValue() {
        return count;
    }
    
    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValue#getTimeStamp()
     */
    public Time getTimeStamp () {
        return range.getStartTime();
    }
    void setRange(TimeRange timeRange) {
        range = timeRange;
    }
    void setCount(double countValue) {
        count = countValue;
    }

    void setDataPoint(IDataPoint pointValue) {
        dataPoint = pointValue;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValue#isEmpty()
     */
    public boolean isEmpty() {
        // Exact comparison: only a count of 0.0 (or -0.0, which == treats as equal) counts as
        // empty.
        return getValue() == 0.0;
    }

    @Override
    public String toString() {
        return "[range=" + range + ", count=" + count + "]";
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValue#allocateWeighted(java.util.List)
     */
    public void allocateWeighted(List<MutableCounterMetricValue> targets) {
        // An empty value leaves every target unchanged.
        if (isEmpty()) {
            return;
        }
        double value = getValue();
        TimeRange timeRange = getRange();

        for(MutableCounterMetricValue target : targets) {
            TimeRange targetRange = target.getRange();
            // Each target receives the count scaled by percentageWithin for its range; with a
            // factor of 0.5 for each of two targets, a count of 10 adds 5 to each.
            double factor = timeRange.percentageWithin(targetRange);
            target.increment(value * factor);
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals compares, so equal values hash alike.
        result = prime * result + MathUtil.hashValue(getCount());
        result = prime * result + ObjectUtil.hashCode(getRange());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        // Counts are compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0, unlike
        // ==.
        final CounterMetricValue other = (CounterMetricValue) obj;
        //first compare fields which are easiest to compare and most likely to be different
        if (Double.doubleToLongBits(getCount()) != Double.doubleToLongBits(other.getCount())) {
            return false;
        }              
        
        return ObjectUtil.typedEquals(getRange(), other.getRange());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(CounterMetricValue o) {
        // Values with the same start time compare as 0 regardless of count or range end.
        return getTimeStamp().compareTo(o.getTimeStamp());
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Write order is tag, count, range; readExternal must read in exactly this order.
        out.writeLong(serialVersionUID);
        out.writeDouble(count);
        out.writeObject(range);
    }
    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long serialVersionID = in.readLong();
        // A stream written with a different tag is rejected before any field is read.
        if (serialVersionID != serialVersionUID) {
            throw new IllegalStateException("Unable to deserialize this CounterMetricValue; unexpected serialVersionUID");
        }
        count = in.readDouble();
        range = (TimeRange) in.readObject();
    }
    
}
