package com.velrerix.insight.util.time;

/**
 * A {@link TimeService} that also gives the current time as a (nanosecond based) {@link Time}.
 */
public interface NanoTimeService extends TimeService {
	Time nowNanoTime();

	boolean sleep(Time time);
}
