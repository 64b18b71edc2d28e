/*
 * Serves as a MapStatsContainer when statistics are not kept: every count and rate reads as zero,
 * and every increment is discarded.
 */
package com.velrerix.insight.repo.util.stats;

/**
 * A no-op implementation...
 *
 */
public class NullMapStatsContainer implements MapStatsContainer {
	public NullMapStatsContainer() {
		super();
	}

	@Override
	public long getNumPuts() {
		return 0L;
	}

	@Override
	public long getNumGets() {
		return 0L;
	}

	@Override
	public long getNumRemoves() {
		return 0L;
	}

	@Override
	public double getPutsRatePerSecond() {
		return 0.0d;
	}

	@Override
	public double getGetsRatePerSecond() {
		return 0.0d;
	}

	@Override
	public double getRemovesRatePerSecond() {
		return 0.0d;
	}

	/**
	 * Discarding increments keeps the getters' constant zeros consistent with what was recorded.
	 */
	@Override
	public void incrementPuts(long num) {
		// ignored
	}

	@Override
	public void incrementGets(long num) {
		// ignored
	}

	@Override
	public void incrementRemoves(long num) {
		// ignored
	}
}
