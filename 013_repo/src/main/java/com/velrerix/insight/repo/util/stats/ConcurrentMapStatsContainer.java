/*
 * Keeps thread-safe running totals of map puts, gets and removes, each paired with a
 * moving-average rate. Each increment call adds its amount to an atomic counter and then marks the
 * matching rate calculator with the same amount. The getters only read these values, so counts and
 * rates reflect whatever increments have been recorded so far.
 */
package com.velrerix.insight.repo.util.stats;

import com.velrerix.insight.util.time.MovingAverageRateCalculator;
import com.velrerix.insight.util.time.SystemNanoTimeService;
import com.velrerix.insight.util.time.TimeService;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.util.Assert;

public class ConcurrentMapStatsContainer implements MapStatsContainer {
	private final AtomicLong	numPuts=new AtomicLong(0L);
	private final AtomicLong	numGets=new AtomicLong(0L);
	private final AtomicLong	numRemoves=new AtomicLong(0L);
	private final MovingAverageRateCalculator	putsRate, getsRate, removesRate;

	public ConcurrentMapStatsContainer () {
		// Uses the shared SystemNanoTimeService instance as the clock for all three rates.
		this(SystemNanoTimeService.getInstance());
	}

	public ConcurrentMapStatsContainer (TimeService svcTime) {
		Assert.state(svcTime != null, "No time service instance");

		// All three calculators get the same clock and the same 0.05 parameters, so their rates
		// are computed the same way and can be compared.
		this.putsRate = new MovingAverageRateCalculator(0.05, 0.05, svcTime);
		this.getsRate = new MovingAverageRateCalculator(0.05, 0.05, svcTime);
		this.removesRate = new MovingAverageRateCalculator(0.05, 0.05, svcTime);
	}
	
	@Override
	public long getNumPuts() {
		return numPuts.get();
	}

	@Override
	public long getNumGets() {
		return numGets.get();
	}

	@Override
	public long getNumRemoves() {
		return numRemoves.get();
	}

	@Override
	public double getPutsRatePerSecond() {
		return putsRate.perSecond();
	}

	@Override
	public double getGetsRatePerSecond() {
		return getsRate.perSecond();
	}

	@Override
	public double getRemovesRatePerSecond() {
		return removesRate.perSecond();
	}

	@Override
	public void incrementPuts(long num) {
		// The counter update and the rate mark are two separate steps, so a concurrent reader may
		// see one before the other.
		numPuts.getAndAdd(num);
		putsRate.mark(num);
	}

	@Override
	public void incrementGets(long num) {
		numGets.getAndAdd(num);
		getsRate.mark(num);
	}

	@Override
	public void incrementRemoves(long num) {
		numRemoves.getAndAdd(num);
		removesRate.mark(num);
	}
}
