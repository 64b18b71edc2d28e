/*
 * Keys trace entries in a GemFire region by trace id while also carrying a nanosecond timestamp.
 * Equality and hashing use the trace id alone, so keys that differ only in timestamp are treated
 * as the same key, and the timestamp only matters for ordering through
 * TimestampAscendingComparator. toData writes serialVersionUID, the trace id and the timestamp,
 * and fromData checks the version and reads the fields back in that same order.
 */
package com.velrerix.insight.repo.trace.persist;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

public class TraceRegionKey implements DataSerializable {
    private static final long serialVersionUID = 5838440562883691006L;
    private String traceId;
    private long timestamp;
    
    /**
     * Needed so GemFire can create an empty key and then fill it through fromData.
     */
    public TraceRegionKey() {
        super();
    }

    /**
     * Creates a key with a zero timestamp
     * 
     * @param id The trace ID
     */
    public TraceRegionKey(TraceId id) {
        // Because equals ignores the timestamp, a key built this way still matches a stored key
        // with the same trace id.
        this(id, Time.inNanos(0L));
    }
    
    public TraceRegionKey(TraceId id, Time timestampValue) {
        this.traceId = id.toString();
        this.timestamp = timestampValue.getNanos();
    }
    
    public TraceId getTraceId() {
        return TraceId.valueOf(this.traceId);
    }
    
    public Time getTimestamp() {
        return Time.inNanos(this.timestamp);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(this.traceId);
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass())
            return false;
        
        TraceRegionKey other = (TraceRegionKey) obj;
        return ObjectUtil.typedEquals(this.traceId, other.traceId);
    }

    /*
     * @see com.gemstone.gemfire.DataSerializable#toData(java.io.DataOutput)
     */
    @Override
    public void toData(DataOutput dataOutput) throws IOException {
        // The leading long is read back by fromData as a format check before the fields are read.
        dataOutput.writeLong(serialVersionUID);
        dataOutput.writeUTF(this.traceId);
        dataOutput.writeLong(this.timestamp);
    }

    /*
     * @see com.gemstone.gemfire.DataSerializable#fromData(java.io.DataInput)
     */
    @Override
    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        // Reads the long that toData wrote first and compares it with serialVersionUID before the
        // two fields are read in write order.
        GemfireUtil.readVersionAndAssertEquals(dataInput, serialVersionUID);
        this.traceId = dataInput.readUTF();
        this.timestamp = dataInput.readLong();
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.traceId;
    }

    
    /**
     * Orders by nanotime ascending
     */
	public static class TimestampAscendingComparator implements Comparator<TraceRegionKey> {
        public static final TimestampAscendingComparator INSTANCE = new TimestampAscendingComparator();

        public TimestampAscendingComparator() {
            super();
        }

        /*
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare (TraceRegionKey k1, TraceRegionKey k2) {
           // Only the sign of the difference is used: timestamps 100 and 250 give -150, so k1
           // sorts first.
           return MathUtil.signOf(k1.timestamp - k2.timestamp);
        }
    }

}
