/*
 * Reads a JSON object into a TimeRange, accepting either a nanosecond field or a plain field for
 * each bound. A -1 sentinel lets readFieldValue reject a field that appears twice, and fields with
 * other names are not acted on.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import com.velrerix.insight.util.time.TimeRange;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Collection;

public class JsonTimeRangeDeserializer extends JsonDeserializerHelper<TimeRange> {
    public JsonTimeRangeDeserializer() {
        super();
    }

    @Override
    public TimeRange deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // -1 marks a value not yet read. Since any negative counts as unset, a negative number
        // read from the stream is treated as absent in the final check.
        long    startNanos=(-1L), endNanos=(-1L),
                start=(-1L), end=(-1L);
        Collection<TimeRange>   selfFragments=null;
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("start".equals(fieldName)) {
                start = readFieldValue(jp, fieldName, start);
            } else if ("startNanos".equals(fieldName)) {
                startNanos = readFieldValue(jp, fieldName, startNanos);
            } else if ("end".equals(fieldName)) {
                end = readFieldValue(jp, fieldName, end);
            } else if ("endNanos".equals(fieldName)) {
                endNanos = readFieldValue(jp, fieldName, endNanos);
            } else if ("selfFragments".equals(fieldName)) {
                selfFragments = readObjectsList(jp, fieldName, TimeRange.class, selfFragments);
            }
        }

        // The nanosecond field wins: start=5 with startNanos=7 gives 7, while start=5 alone gives
        // 5. The plain value is used as it is, with no unit conversion.
        if (startNanos < 0L) {
            startNanos = start;
        }
        if (endNanos < 0L) {
            endNanos = end;
        }
        // Both bounds are required; if either is still negative, the error reports the values that
        // were seen.
        if ((startNanos < 0L) || (endNanos < 0L)) {
            throw new StreamCorruptedException("deserialize(" + startNanos + " - " + endNanos + ") incomplete specification");
        }

        return new TimeRange(startNanos, endNanos);
    }

    /**
     * Reads the current token as a long. cur is the value already held for this field, so a
     * non-negative cur means the field repeated; for example, start given twice throws with both
     * values.
     */
    protected long readFieldValue (JsonParser jp, String fieldName, long cur) throws IOException {
        long    val = jp.getLongValue();
        if (cur >= 0L) {
            throw new StreamCorruptedException("readFieldValue(" + fieldName + ") multiple values: " + cur + "/" + val);
        }
        return val;
    }
}
