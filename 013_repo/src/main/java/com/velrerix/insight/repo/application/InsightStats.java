package com.velrerix.insight.repo.application;

import com.velrerix.insight.application.ApplicationStat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A class for Insight usage statistics
 *
 */
public class InsightStats {
	private Collection<ApplicationStat> stats = new ArrayList<>();
	
	/**
	 * Add a new stat to the stats list
	 */
	public void addStat(ApplicationStat stat) {
		this.stats.add(stat);
	}
	
	/**
	 * Gets the collection of stats in ascending order by name 
	 */
	public List<ApplicationStat> getStats() {
		List<ApplicationStat> res = new ArrayList<ApplicationStat>(stats);
		Collections.sort(res, ApplicationStat.AscendingNameComparator.INSTANCE);
		return res;
	}
}
