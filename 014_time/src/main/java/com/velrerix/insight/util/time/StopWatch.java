package com.velrerix.insight.util.time;

/**
 * Measures on {@link System#nanoTime()} from a given start time, so marks are on the scale of that
 * start time.
 */
public class StopWatch {
	private long startTime;
	private long startNanoTime;

	/**
	 * @param now the current time in nanoseconds
	 */
	public void start(long now) {
		startTime = now;
		startNanoTime = System.nanoTime();
	}

	/**
	 * @return the current time in nanoseconds: the start time plus the nanoseconds elapsed since
	 */
	public long mark() {
		// nanoTime only measures elapsed time, so wall clock changes after start do not move the
		// marks.
		return startTime + (System.nanoTime() - startNanoTime);
	}
}
