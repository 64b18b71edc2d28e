package com.velrerix.insight.collection.overflow;

/**
 * Tallies the counted operations of one type: how many, and their own time in nanoseconds.
 */
final class CounterHolder {
    private long counter, totalDuration;

    private CounterHolder() {
        super();
    }

    static CounterHolder create() {
        return new CounterHolder();
    }

    void increment(StopWatchHolder holder) {
        counter++;
        // The first call to getSelfDuration() also fixes the end time of the operation.
        totalDuration += holder.getSelfDuration();
    }

    long getCounter() {
        return counter;
    }

    long getTotalDuration() {
        return totalDuration;
    }
}
