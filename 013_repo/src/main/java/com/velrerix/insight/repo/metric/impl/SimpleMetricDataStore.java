/*
 * Holds cells in a concurrent map keyed by address-with-time; get returns null for an unknown
 * address, and put overwrites. purgeBefore scans every entry and drops those whose time range
 * starts before the given end time.
 */
package com.velrerix.insight.repo.metric.impl;

import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.metric.MetricDataStore;
import com.velrerix.insight.repo.metric.capture.annotation.InsightProbe;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;
import com.velrerix.insight.util.time.Time;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleMetricDataStore implements MetricDataStore {

	private ConcurrentHashMap<InsightCAddressWithTime, CCell> cells =
			new ConcurrentHashMap<InsightCAddressWithTime, CCell>();

	@Override
	@InsightProbe(name = "dataStore.get")
	public CCell get(InsightCAddressWithTime addr) {
		return cells.get(addr);
	}

	@Override
	@InsightProbe(name = "dataStore.put")
	public void put(InsightCAddressWithTime addr, CCell cell) {
		cells.put(addr, cell);
	}

	@Override
	public boolean purgeBefore(Time endTime) {
		boolean purged = false;
		Iterator<Map.Entry<InsightCAddressWithTime, CCell>> i = cells.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<InsightCAddressWithTime, CCell> ent = i.next();
			InsightCAddressWithTime addr = ent.getKey();
			if (addr.getTime().getStart().isBefore(endTime)) {
				// ConcurrentHashMap supports removal through the entry-set iterator without
				// disturbing the scan; the result is true if at least one cell was dropped.
				i.remove();
				purged = true;
			}
		}
		return purged;
	}

	@Override
	public boolean purgeAllWhoBeDamned() {
		// Removes nothing and reports false.
		return false;
	}

}
