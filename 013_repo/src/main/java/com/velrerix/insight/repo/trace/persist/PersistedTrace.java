/*
 * Holds one trace body, its id and its timestamp as a GemFire DataSerializable value. toData
 * writes a leading version long, the id as UTF, the timestamp in nanoseconds, then a
 * length-prefixed byte array. fromData reads that layout, also accepts an older layout without the
 * timestamp, and rejects any other leading value. Equality, hashing and toString use only the
 * trace id.
 */
package com.velrerix.insight.repo.trace.persist;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PersistedTrace implements DataSerializable {
    /**
     * Also written as the first long of the current wire format, so changing it makes stored
     * entries unreadable by fromData.
     */
    private static final long serialVersionUID = -4289246396224050744L;
    /**
     * Leading marker of the older layout, which has no timestamp field.
     */
    private static final long TRACE_WITHOUT_TIMESTAMP = -1326915212797683422L;
    /**
     * Kept as a string; getTraceId parses it again on each call.
     */
    private String traceId;
    private Time timestamp;
    private byte[] bytes;

    /**
     * Leaves all fields null until fromData fills them; GemFire needs a public no-argument
     * constructor to create instances before deserializing.
     */
    public PersistedTrace() {
        super();
    }

    public PersistedTrace(TraceId id, Time timestampValue, byte[] traceBytes) {
        traceId = id.toString();
        timestamp = timestampValue;
        bytes = traceBytes;
    }

    public TraceId getTraceId() {
        return TraceId.valueOf(traceId);
    }

    public Time getTimestamp() {
        return timestamp;
    }

    public byte[] getTraceBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(traceId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PersistedTrace other = (PersistedTrace) obj;
        // Two traces with the same id are equal even if their timestamps or bytes differ.
        return ObjectUtil.typedEquals(traceId, other.traceId);
    }

    @Override
    public String toString() {
        return traceId;
    }

    @Override
    public void toData(DataOutput dataOutput) throws IOException {
        toData_traceWithTimestamp(dataOutput);
    }
    
    void toData_traceWithTimestamp(DataOutput dataOutput) throws IOException {
        // timestamp and bytes must be set before writing; if either is null, the write throws
        // NullPointerException.
        dataOutput.writeLong(serialVersionUID);
        dataOutput.writeUTF(traceId);
        dataOutput.writeLong(timestamp.getNanos());
        
        // The length comes first so fromData can allocate exactly that many bytes and read them
        // with readFully.
        dataOutput.writeInt(bytes.length);
        dataOutput.write(bytes);        
    }
    
    // Writes the older format, which carries no timestamp
    void toData_traceWithoutTimestamp(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(TRACE_WITHOUT_TIMESTAMP);
        dataOutput.writeUTF(traceId);
        
        dataOutput.writeInt(bytes.length);
        dataOutput.write(bytes);        
    }

    @Override
    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        long version = dataInput.readLong();
        if (version == TRACE_WITHOUT_TIMESTAMP) {
            traceId = dataInput.readUTF();
            // Traces in the older layout get a timestamp of zero nanoseconds.
            timestamp = Time.inNanos(0L);
            int numBytes = dataInput.readInt();
            bytes = new byte[numBytes];
            dataInput.readFully(bytes);
        } else if (version != serialVersionUID) {
            throw new IllegalArgumentException("PersistedTrace:  Expected version " + serialVersionUID + " but was "
                    + version);
        } else {
            traceId = dataInput.readUTF();
            timestamp = Time.inNanos(dataInput.readLong());
            int numBytes = dataInput.readInt();
            bytes = new byte[numBytes];
            dataInput.readFully(bytes);
        }
    }
}
