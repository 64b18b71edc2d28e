package com.velrerix.insight.collection.overflow;

import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.util.time.TimeRange;

/**
 * Times a counted operation; the time of the counted operations within it is kept apart, so that
 * its own time does not include theirs.
 */
final class StopWatchHolder {
    private final OperationType operationType;
    /**
     * Timing starts when the holder is created.
     */
    private final long start = System.nanoTime();
    private TimeRange range;
    private long childDuration;

    private StopWatchHolder(OperationType type) {
        operationType = type;
    }

    static StopWatchHolder create(OperationType type) {
        return new StopWatchHolder(type);
    }

    OperationType getOperationType() {
        return operationType;
    }

    /**
     * @return The range from the creation to the first call - in {@link System#nanoTime()} units
     */
    TimeRange getTimeRange() {
        // The end is fixed on the first call; later calls, getSelfDuration() among them, return
        // the same range.
        if (range == null) {
            range = new TimeRange(start, System.nanoTime());
        }
        return range;
    }

    void updateChildDuration(TimeRange childRange) {
        childDuration += childRange.getDuration();
    }

    long getSelfDuration() {
        // e.g. 10 ms in all with 7 ms of counted children within it gives 3 ms of self time.
        return getTimeRange().getDuration() - childDuration;
    }
}
