/*
 * Mutable map from each granularity to a cutoff time; MemoryMetricDataStore builds one to tell the
 * state region the oldest time to keep at each granularity.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GranularityTimes {

	private Map<Granularity, Time> entries;

	public GranularityTimes() {
		super();
		this.entries = new HashMap<Granularity, Time>();
	}

	public GranularityTimes(Granularity gran, Time time) {
		this();
		entries.put(gran, time);
	}

	/**
	 * The view cannot be changed through the set, but it still shows later put calls.
	 */
	public Set<Map.Entry<Granularity, Time>> entrySet() {
		return Collections.unmodifiableSet(entries.entrySet());
	}

	public void put(Granularity gran, Time time) {
		entries.put(gran, time);
	}

	public int size() {
		return entries.size();
	}
	
	/**
	 * Returns null for a granularity that was never put.
	 */
	public Time get(Granularity gran) {
		return entries.get(gran);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// sort the keys
		List<Granularity> grans = new ArrayList<Granularity>(entries.keySet());
		// Sorting by the natural order of Granularity gives stable output: one line per
		// granularity, separated by newlines with none at the end.
		Collections.sort(grans);
		int idx = 0;
		for (Granularity g : grans) {
			Date date = new Date(entries.get(g).getMillis());
			b.append(String.format("gran=%-10s    Valid after %s", g.getSeconds() + " seconds", date));
			idx++;

			if (idx != grans.size()) {
				b.append("\n");
			}
		}

		return b.toString();
	}
}
