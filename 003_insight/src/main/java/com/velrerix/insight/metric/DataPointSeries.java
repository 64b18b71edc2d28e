/*
 * Keeps data points ordered by time and answers range queries over them. TimeRange bounds are in
 * nanoseconds while points carry seconds, so each query converts the bounds to seconds. It then
 * builds zero-valued probe points to search the sorted list.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.LazySortedList;
import com.velrerix.insight.util.SortedList;
import com.velrerix.insight.util.time.TimeRange;
import com.velrerix.insight.util.time.TimeUtil;

import java.util.List;

/**
 * Provides a series of data points with varying time values. 
 */
public class DataPointSeries<T extends IDataPoint> {

    private SortedList<T> points;
    
    public DataPointSeries () {
        this(true);
    }

    public DataPointSeries (boolean enforceTimeAscending) {
        points = new LazySortedList<T>(IDataPoint.ASCENDING_DATE_COMPARATOR, enforceTimeAscending);
    }

    public void addPoint (T pt) {
        points.insert(pt);
    }

    public List<T> getPoints (TimeRange range) {
        IDataPoint start = new DataPoint(TimeUtil.nanosToSeconds(range.getStart()), 0);
        IDataPoint end = new DataPoint(TimeUtil.nanosToSeconds(range.getEnd()), 0);
        return points.subList(start, end);
    }

    public T get(int index) {
        return points.get(index);
    }

    public int size() {
        return points.size();
    }

    public T getFirstPoint(TimeRange range) {
        // Finds the first point at or after the range start; it is returned only if the range also
        // contains it, otherwise null.
        T res  = points.getFirstMatchingOrGreaterThan(new DataPoint(TimeUtil.nanosToSeconds(range.getStart()), 0));
        if (res == null) {
            return null;
        }
        // Converts back to nanoseconds because contains works on the range's nanosecond bounds.
        return range.contains(TimeUtil.secondsToNanos(res.getTime())) ? res : null;
    }

    public T getLastPoint(TimeRange range) {
        // Takes the last point strictly before the end second, then applies the same range check
        // as getFirstPoint.
        T res  = points.getLessThan(new DataPoint(TimeUtil.nanosToSeconds(range.getEnd()), 0));
        if (res == null) {
            return null;
        }
        return range.contains(TimeUtil.secondsToNanos(res.getTime())) ? res : null;
    }
}
