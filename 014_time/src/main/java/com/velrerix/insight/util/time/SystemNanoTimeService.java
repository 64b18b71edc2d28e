/*
 * Shared instance whose nanosecond time is just now() converted from milliseconds, so it has
 * millisecond resolution; sleep delegates to TimeUtil.sleep, which returns false when interrupted.
 */
package com.velrerix.insight.util.time;

public class SystemNanoTimeService extends SystemCurrentTimeService implements NanoTimeService {
	private static final SystemNanoTimeService INSTANCE = new SystemNanoTimeService();

	public static SystemNanoTimeService getInstance() {
		return INSTANCE;
	}

	@Override
	public Time nowNanoTime() {
		return Time.inMillis(now());
	}

	@Override
	public boolean sleep(Time time) {
		return TimeUtil.sleep(time);
	}
}
