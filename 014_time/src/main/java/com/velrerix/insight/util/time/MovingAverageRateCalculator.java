package com.velrerix.insight.util.time;

/**
 * An exponentially weighted moving average of the rate at which events are marked.
 */
public class MovingAverageRateCalculator {
	private final double alpha;
	private final long intervalMillis;
	private final TimeService time;
	private long lastTick;
	private long count;
	private double rate;

	/**
	 * @param alpha the weight of the latest rate in the average, per interval that elapsed
	 * @param intervalSeconds the least time between two updates of the average
	 */
	public MovingAverageRateCalculator(double alpha, double intervalSeconds, TimeService time) {
		this.alpha = alpha;
		// 1.5 seconds gives 1500 ms.
		this.intervalMillis = Math.round(intervalSeconds * 1000.0);
		this.time = time;
		this.lastTick = time.nowMillis();
	}

	public synchronized void mark(long n) {
		tick();
		// tick runs first, so these events count toward the next update, not one already due.
		count += n;
	}

	/**
	 * @return the average number of events a second
	 */
	public synchronized double perSecond() {
		tick();
		return rate;
	}

	private void tick() {
		long now = time.nowMillis();
		long elapsed = now - lastTick;
		if (elapsed < intervalMillis) {
			return;
		}
		double latest = count * 1000.0 / elapsed;
		// The weight grows with the elapsed time: with alpha 0.5, two intervals give 1 - 0.25 =
		// 0.75. 30 events over 2000 ms make latest 15 a second.
		rate += (1.0 - Math.pow(1.0 - alpha, (double) elapsed / intervalMillis)) * (latest - rate);
		count = 0L;
		lastTick = now;
	}
}
