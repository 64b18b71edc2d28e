/*
 * Gives each calling thread its own ProbeContext, created lazily from the shared ProbeFactory on
 * that thread's first get() and kept in a ThreadLocal. Later calls on the same thread return that
 * same context, and contexts are never shared between threads.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.ProbeContext;
import com.velrerix.insight.repo.metric.capture.ProbeContextRepository;
import com.velrerix.insight.repo.metric.capture.ProbeFactory;

/**
 * Manage a ProbeContext object for each thread from which they are requested
 */
public class ThreadLocalProbeContextRepository implements ProbeContextRepository {
	private ThreadLocal<ProbeContext> contexts = new ThreadLocal<ProbeContext>();
	private ProbeFactory factory;
	
	public ThreadLocalProbeContextRepository(ProbeFactory factory) {
		this.factory = factory;
	}
	
	public com.velrerix.insight.repo.metric.capture.ProbeContext.Type getType() {
		return ProbeContext.Type.THREAD_LOCAL;
	}

	public ProbeContext get() {
		ProbeContext res = contexts.get();
		if (res == null) {
			res = new SimpleProbeContext(factory);
			contexts.set(res);
		}
		return res;
	}

}
