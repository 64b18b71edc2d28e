/*
 * Static helpers for metric calculators. One groups values into equal slices of a range by the
 * slice their timestamp falls in, and the other finds the smallest range covering a set of values.
 */
package com.velrerix.insight.metric.calculator;

import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class MetricValueCalculatorUtil
{
    /**
     * Throws even on reflective construction, so the class is only used through its static
     * methods.
     */
    private MetricValueCalculatorUtil()
    {
        throw new UnsupportedOperationException("No instance");
    }

    public static <T extends MetricValue> Map<TimeRange, Collection<T>> groupValuesByRangeStart(Collection<T> values, TimeRange range, int numSlices)
    {
        Map<Integer,Collection<T>> segmentIdMap = new HashMap<Integer,Collection<T>>();
        for (T value : values)
        {
            Time start = value.getTimeStamp();
            // Only the value's timestamp picks the slice, not its whole range; values given index
            // -1 are collected in a group of their own.
            Integer segmentIdx = range.getSegmentIndex(start, numSlices);
            Collection<T> valuesForTime = segmentIdMap.get(segmentIdx);
            if (valuesForTime == null)
            {
                valuesForTime = new ArrayList<T>();
                segmentIdMap.put(segmentIdx, valuesForTime);
            }
            valuesForTime.add(value);
        }
        //translate the segmentIdMap now into a map of actual ranges
        Map<TimeRange,Collection<T>> res = new HashMap<TimeRange,Collection<T>>(segmentIdMap.size());
        // Slices that received no values get no entry, and the map's iteration order is
        // unspecified.
        for (Map.Entry<Integer,Collection<T>> ent : segmentIdMap.entrySet())
        {
            int segmentIdx = ent.getKey();
            if (segmentIdx == -1)
            {
                // value is outside the total range
                TimeRange segmentRange = TimeRange.FULL_RANGE;
                res.put(segmentRange, ent.getValue());
            }
            else
            {
                TimeRange segmentRange = range.getSegment(segmentIdx, numSlices);
                res.put(segmentRange, ent.getValue());
            }
        }
        return res;
    }

    public static <T extends MetricValue> TimeRange getEncompassingRange(Collection<T> vals)
    {
        if (vals.isEmpty())
        {
            throw new IllegalArgumentException("Must pass vals to find encompassing range");
        }
        // -1 marks "not set yet", so the first value always seeds both ends.
        long start = -1;
        long end = -1;
        for (MetricValue<?> val : vals)
        {
            TimeRange valRange = val.getRange();
            long valStart = valRange.getStart();
            long valEnd = valRange.getEnd();
            // Example: ranges 10–20 and 5–15 give start 5 and end 20, so the result is 5–20,
            // covering any gap between values as well.
            if (start == -1 || valStart < start)
            {
                start = valStart;
            }
            if (end == -1 || valEnd > end)
            {
                end = valEnd;
            }
        }
        return TimeRange.nanoTimeRange(start, end);
    }
}
