/*
 * Backs TimeService with the real system clock, returning epoch milliseconds from now() and
 * passing sleep() to TimeUtil.
 */
package com.velrerix.insight.util.time;

public class SystemCurrentTimeService implements TimeService {
	public SystemCurrentTimeService() {
		super();
	}

	/* 
	 * @see com.velrerix.insight.util.time.TimeService#now()
	 */
	@Override
	public long now () {
		return System.currentTimeMillis();
	}

	/* 
	 * @see com.velrerix.insight.util.time.TimeService#sleep(long)
	 */
	@Override
	public boolean sleep (long millis) {
		// Wraps the millisecond count as a Time value and returns TimeUtil.sleep's boolean result
		// unchanged.
		return TimeUtil.sleep(Time.inMillis(millis));
	}

}
