package com.velrerix.insight.repo.trace.gemfire;

import com.gemstone.gemfire.cache.util.ObjectSizer;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.trace.persist.TraceRegionKey;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.time.Time;

/**
 * Provides sizes of various GemFire region objects needed to enforce memory
 * limits for trace data.
 *
 */
public class GemfireTraceRegionSizer {
	/**
	 * Computed once in the constructor, so every call to sizeofTraceRegionKey returns the same
	 * figure for the life of this sizer.
	 */
	private int traceRegionKeySize;

	public GemfireTraceRegionSizer() {
		initializeSizes();
	}
	
	/**
	 * <code>TraceRegionKey</code> may be variable-size.  Returned value is the size of
	 * an instance built with a 50-character trace id.
	 *
	 * @return The number of bytes used by such a <code>TraceRegionKey</code>
	 */
	public int sizeofTraceRegionKey() {
		return traceRegionKeySize;
	}
	
	private void initializeSizes() {
		traceRegionKeySize = getSizeOfTraceRegionKey();
	}

	private int getSizeOfTraceRegionKey() {
		// Uses a 50-character trace id so the measured key matches the size documented on
		// sizeofTraceRegionKey.
		TraceId traceId = TraceId.valueOf(StringUtil.createStringOfLen(50));			
		TraceRegionKey testKey = new TraceRegionKey(traceId, Time.inDays(100));
		// Reflection-based sizing walks the key's object graph, which is why it runs once here and
		// not per call.
		return ObjectSizer.REFLECTION_SIZE.sizeof( testKey );
	}

}
