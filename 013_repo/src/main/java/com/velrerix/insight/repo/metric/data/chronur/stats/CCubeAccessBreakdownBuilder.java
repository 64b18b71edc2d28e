/*
 * Collects cube operations for one timestamp in a growing list and turns them into a
 * CCubeAccessBreakdown on build. The breakdown wraps this same list in a read-only view rather
 * than copying it, so operations added after build also show up in every breakdown already built
 * from this builder.
 */
package com.velrerix.insight.repo.metric.data.chronur.stats;

import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.List;

public class CCubeAccessBreakdownBuilder {
	private Time  time;
	private List<CCubeAccessBreakdown.CubeOperation> ops;
	
	public CCubeAccessBreakdownBuilder (Time timestamp) {
		time = timestamp;
		ops = new ArrayList<CCubeAccessBreakdown.CubeOperation>();
	}
	
	public void addOperation (InsightCAddress addr, InsightCCubeProbes.CubeOperationType type) {
		ops.add(new CCubeAccessBreakdown.CubeOperation(addr, type));
	}
	
	public CCubeAccessBreakdown build () {
		return new CCubeAccessBreakdown(time, ops);
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return time + ": " + ops;
	}
}
