package com.velrerix.insight.util.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Granularities ordered from the finest to the coarsest.
 */
public class GranularityList {
	private final List<Granularity> grans;

	public GranularityList(List<Granularity> granularities) {
		// A sorted copy: the caller's list stays as given and later changes to it do not show
		// here.
		grans = new ArrayList<Granularity>(granularities);
		Collections.sort(grans);
	}

	public boolean contains(Granularity gran) {
		return grans.contains(gran);
	}

	public Granularity getFinest() {
		// Throws IndexOutOfBoundsException when the list is empty.
		return grans.get(0);
	}

	/**
	 * @return the next finer granularity, or {@code null} if none is finer
	 */
	public Granularity getFinerThan(Granularity gran) {
		Granularity res = null;
		for (Granularity g : grans) {
			// Ascending order, so the last smaller one is the closest finer; gran itself need not
			// be in the list.
			if (g.isSmallerThan(gran)) {
				res = g;
			}
		}
		return res;
	}

	/**
	 * @return the next coarser granularity, or {@code null} if none is coarser
	 */
	public Granularity getCoarserThen(Granularity gran) {
		for (Granularity g : grans) {
			if (g.isBiggerThan(gran)) {
				return g;
			}
		}
		return null;
	}
}
