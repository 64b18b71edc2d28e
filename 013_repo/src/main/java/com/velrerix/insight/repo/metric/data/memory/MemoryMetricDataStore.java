/*
 * Keeps metric values in pages in a metric region, while a state region tracks the pages so they
 * can be purged by age. put is copy-on-write: it takes a clone of the existing page, or a new
 * registered page, sets one value, then stores the whole page back. Purges work out a cutoff time
 * per granularity from the roll-up structure and remove expired pages in chunks of
 * PAGE_PURGE_CHUNKSIZE. The purge lock lets only one purge run at a time.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;
import com.velrerix.insight.metric.FrozenGranularityLayer;
import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.metric.GranularityLayer;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.metric.RollUpStructure;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.metric.MetricDataStore;
import com.velrerix.insight.repo.metric.capture.annotation.InsightProbe;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCellValue;
import com.velrerix.insight.repo.util.stats.MapStatsContainer;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryMetricDataStore implements MetricDataStore, ProvidesStats {

	public static final int PAGE_PURGE_CHUNKSIZE = 5000;

	public static final String STATS_GROUP_PREFIX = "memory";

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Starts at time zero, so until the first purge the running duration works out to about the
	 * current time. It is only used for the warning in lockAndPurgeAllBefore.
	 */
	private final AtomicReference<Time> lastPurgeStartTime = new AtomicReference<Time>(Time.inNanos(0));
	private Lock purgeLock = new ReentrantLock();

	private MetricRegion metricRegion;
	private MetricStateRegion stateRegion;
	private MetricRegionPageKeyFactory keyFactory;
	protected final NanoTimeService timeSvc;
	private RollUpStructure struct;

	public MemoryMetricDataStore(MetricRegion metricStorageRegion, MetricStateRegion metricStateRegion, MetricRegionPageKeyFactory regionPageKeyFactory, NanoTimeService svcNanoTime, RollUpStructure rollupStruct) {
		super();
		this.metricRegion = metricStorageRegion;
		this.stateRegion = metricStateRegion;
		this.keyFactory = regionPageKeyFactory;
		this.timeSvc = svcNanoTime;
		this.struct = rollupStruct;
	}

	public String getGroupPrefix() {
		return STATS_GROUP_PREFIX;
	}

	Time getLastPurgeTime() {
		return lastPurgeStartTime.get();
	}

	void setPurgeLock(Lock lock) {
		this.purgeLock = lock;
	}

	protected void setMetricStateRegion(MemoryMetricStateRegion memoryStateRegion) {
		this.stateRegion = memoryStateRegion;
	}

	protected void setMetricRegion(MemoryMetricRegion memortMetricRegion) {
		this.metricRegion = memortMetricRegion;
	}

	@Override
	@InsightProbe(name = "dataStore.get", enabled = false)
	public CCell get(InsightCAddressWithTime addr) {
		// Returns null both when no page exists for the key and when the page has no value at the
		// address start time.
		MetricRegionKey key = keyFactory.getKey(addr);
		MetricPage<?> page = metricRegion.get(key);

		if (page == null) {
			return null;
		}

		MetricValue<?> val = page.getValue(addr.getTime().getStart());
		if (val == null) {
			return null;
		}

		return new CCell(new InsightCCellValue(val));
	}

	@InsightProbe(name = "dataStore.put", enabled = false)
	@Override
	public void put(InsightCAddressWithTime addr, CCell cell) {
		MetricRegionKey key = keyFactory.getKey(addr);
		// The page is a clone or a new instance, so the page stored in the region changes only
		// when the put below replaces it.
		MetricPage<?> page = getMutablePageFor(key);
		Time addrStart = addr.getTime().getStart();
		page.setValue(addrStart, cell);
		metricRegion.put(key, page);
	}

	MetricPage<?> getMutablePageFor(MetricRegionKey key) {
		MetricPage<?> page = metricRegion.get(key);

		if (page == null) {
			// A new page is registered with the state region before it is created, so later purges
			// can find its key.
			stateRegion.allocateMutablePage(key);
			page = metricRegion.newPageInstance(key.getDataType(), key.getPageIndex());
		} else {
			// Cloning the stored page means a reader holding the old page keeps seeing its old
			// values.
			page = page.cloneFully();
		}

		return page;
	}

	@Override
	public boolean purgeAllWhoBeDamned() {
		GranularityTimes oldestAllowedTimes = getOldestAllowedTimeForGranularity();
		return lockAndPurgeAllBefore(oldestAllowedTimes);
	}

	boolean lockAndPurgeAllBefore(GranularityTimes oldestAllowedTimes) {
		// Measures the time since the last purge started, computed before trying the lock, so the
		// warning can report how long a competing purge has run.
		Time running = timeSvc.nowNanoTime().minus(lastPurgeStartTime.get());
		// tryLock does not block: a purge that overlaps another one just returns false.
		if (!purgeLock.tryLock()) {
			if (running.getSeconds() > 1) {
				log.warn("Attempted to purge, but purge is already running.  It has been running for " + running.getSeconds() + " seconds");
			}
			return false;
		}

		// The start time is recorded only after the lock is taken, so a caller that failed to get
		// the lock never moves it.
		lastPurgeStartTime.set(timeSvc.nowNanoTime());

		try {
			// Returns true when at least one page was removed.
			return purgeAllBefore(oldestAllowedTimes) != 0;
		} finally {
			purgeLock.unlock();
		}
	}

	long purgeAllBefore(GranularityTimes oldestAllowedTimes) {
		if (log.isDebugEnabled()) {
			log.debug("Purging all data for the following granularities layers: \n" + oldestAllowedTimes);
		}

		long purgeStart = System.currentTimeMillis();
		long numPurged = 0;
		int chunkSize = PAGE_PURGE_CHUNKSIZE;
		List<MetricRegionKey> pageKeys;

		// Each round asks the state region for up to chunkSize expired keys and removes them from
		// the metric region. A full chunk triggers another round: 12000 expired pages take rounds
		// of 5000, 5000 and 2000, while exactly 10000 take a third round that returns 0.
		do {
			pageKeys = stateRegion.purgeAllBefore(oldestAllowedTimes, chunkSize);
			metricRegion.removeAll(pageKeys);
			numPurged += pageKeys.size();
		} while (pageKeys.size() >= chunkSize);

		long purgeEnd = System.currentTimeMillis();
		// Integer division means purges under one second report 0 sec.
		log.info("Removed " + numPurged + " metric data pages in " + (purgeEnd - purgeStart) / 1000 + " sec");
		return numPurged;
	}

	GranularityTimes getOldestAllowedTimeForGranularity() {
		Time now = timeSvc.nowNanoTime();
		// Freezing the structure at the current time fixes each layer's total range, and the start
		// of that range is the oldest time the layer keeps.
		FrozenRollUpStructure frozenStruct = struct.freeze(now);
		GranularityTimes res = new GranularityTimes();
		for (FrozenGranularityLayer layer : frozenStruct.getFrozenLayers()) {
			res.put(layer.getGranularity(), layer.getTotalRange().getStartTime());
		}

		return res;
	}

	boolean nukeTheWorld() {
		try {
			// Unlike routine purges, this one waits up to 30 seconds for a purge that is already
			// running.
			if (!purgeLock.tryLock(30, TimeUnit.SECONDS)) {
				log.warn("Failed to obtain purge lock after 30 seconds");
				return false;
			}
		} catch (InterruptedException e) {
			log.warn("Interrupted while obtaining purge lock");
			return false;
		}

		try {
			log.debug("Nuking the world.  All metric data has vanished");
			// Clears the state region before the metric region.
			stateRegion.purgeAll();
			metricRegion.purgeAll();
		} finally {
			purgeLock.unlock();
		}

		return true;
	}

	@Override
	public boolean purgeBefore(Time endTime) {
		Time now = timeSvc.nowNanoTime();
		// An end time later than now makes every page eligible, so all data is cleared.
		if (endTime.isAfter(now)) {
			nukeTheWorld();
			return true;
		} else {
			// if the end time doesn't exceed the oldest valid time for a given granularity, use that
			GranularityTimes oldestAllowedTimes = getOldestAllowedTimesOrEndTime(endTime);
			return lockAndPurgeAllBefore(oldestAllowedTimes);
		}
	}

	/**
	 * Each layer's cutoff becomes the later of its retention start and endTime. With retention
	 * starting at T, an endTime of T + 30 min moves the cutoff to T + 30 min, while an endTime
	 * before T leaves it at T.
	 */
	GranularityTimes getOldestAllowedTimesOrEndTime(Time endTime) {
		GranularityTimes oldestAllowedTimes = getOldestAllowedTimeForGranularity();
		for (GranularityLayer g : struct.getLayers()) {
			if (endTime.isAfter(oldestAllowedTimes.get(g.getGranularity()))) {
				oldestAllowedTimes.put(g.getGranularity(), endTime);
			}
		}

		return oldestAllowedTimes;
	}

	@Override
	public List<ApplicationStat> getStats() {
		List<ApplicationStat> res = new ArrayList<ApplicationStat>();

		res.addAll(makeStats(STATS_GROUP_PREFIX + "/Metric", metricRegion.getStats()));
		res.addAll(makeStats(STATS_GROUP_PREFIX + "/MetricState", stateRegion.getStats()));

		return res;
	}

	/**
	 * Produces three stats per region (put, get, remove), each with its count and its per-second
	 * rate to one decimal place.
	 */
	private List<ApplicationStat> makeStats(String name, MapStatsContainer container) {
		return Arrays.asList(
				new ApplicationStat(name + "/put", container.getNumPuts(), String.format("ema=%.1f", container.getPutsRatePerSecond())),
				new ApplicationStat(name + "/get", container.getNumGets(), String.format("ema=%.1f", container.getGetsRatePerSecond())),
				new ApplicationStat(name + "/remove", container.getNumRemoves(), String.format("ema=%.1f", container.getRemovesRatePerSecond())));
	}

}
