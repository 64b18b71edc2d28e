package com.velrerix.insight.repo.metric.data.chronur.stats;

import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes;
import com.velrerix.insight.util.time.Time;

import java.util.Collections;
import java.util.List;

/**
 * Contains the breakdown of the C cube accesses recorded at a given time.
 * @see CCubeStatsCollector
 */
public class CCubeAccessBreakdown {
	private Time  time;
	private List<CubeOperation> ops;
	
	/**
	 * One recorded cube access: the address touched and the kind of operation performed on it.
	 */
	public static class CubeOperation {
		private final InsightCAddress addr;
		private final InsightCCubeProbes.CubeOperationType  type;
		
		public CubeOperation (InsightCAddress address, InsightCCubeProbes.CubeOperationType opType) {
			addr = address;
			type = opType;
		}
		
		public InsightCAddress  getAddress () {
			return addr;
		}
		
		public InsightCCubeProbes.CubeOperationType getType() {
			return type;
		}
		
		/*
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return getType() + ": " + getAddress();
		}
	}
	
	public CCubeAccessBreakdown (Time timestamp, List<CubeOperation> opsList) {
		time = timestamp;
	    // The list is wrapped rather than copied, so callers cannot modify it through
	    // getOperations(), but later changes made to opsList itself still show through.
	    ops = Collections.unmodifiableList(opsList);
	}
	
	/**
	 * @return The list of breakdown operations
	 */
	public List<CubeOperation> getOperations() {
		return ops;
	}
	
	/**
	 * @return Timestamp when the access breakdown was recorded
	 */
	public Time getTime() {
		return time;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getTime() + ": " + getOperations();
	}
}
