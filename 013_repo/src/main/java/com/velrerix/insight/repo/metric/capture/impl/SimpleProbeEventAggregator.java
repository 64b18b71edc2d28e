/*
 * Collects probe events into an in-memory list while it is started. Sources are registered with
 * addSource, and start() then subscribes this aggregator as a listener on each of them through the
 * shared ProbeContext. handleEvent appends an event only while started, and stop() unsubscribes
 * from every source currently in the set. start and stop must alternate, or an
 * IllegalStateException is thrown. getEvents returns a copy, so events recorded later never appear
 * in a list already returned, and clear empties the list without changing the started state.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.ProbeContext;
import com.velrerix.insight.repo.metric.capture.ProbeEvent;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregator;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregatorName;
import com.velrerix.insight.repo.metric.capture.ProbeEventSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleProbeEventAggregator implements ProbeEventAggregator {
	private final ProbeEventAggregatorName name;
	private final ProbeContext context;
	/**
	 * Being a HashSet, it registers a source added twice only once; a source added after start()
	 * is not subscribed until the aggregator is stopped and started again.
	 */
	private final Set<ProbeEventSource> sources;
	private List<com.velrerix.insight.repo.metric.capture.ProbeEvent> events;
	private boolean started;

	public SimpleProbeEventAggregator(ProbeEventAggregatorName name, ProbeContext context) {
		this.name = name;
		this.context = context;
		this.sources = new HashSet<ProbeEventSource>();
		this.events = new ArrayList<ProbeEvent>();
		started = false;
	}

	public void addSource(ProbeEventSource source) {
		sources.add(source);
	}
	
	public boolean removeSource(ProbeEventSource source) {
		return sources.remove(source);
	}

	public Set<ProbeEventSource> getSources() {
		return Collections.unmodifiableSet(sources);
	}

	public boolean isStopped() {
		return !started;
	}
	
	public void start() {
		if (started) {
			throw new IllegalStateException("start() called, even though I have already been started.  Aggregator=" + name);
		}
		for (ProbeEventSource source : sources) {
			context.addListener(source, this);
		}
		started = true;
	}

	/**
	 * Events delivered while stopped are dropped silently, so nothing from before start() or after
	 * stop() is recorded.
	 */
	public void handleEvent(ProbeEvent event) {
		if (started) {
			events.add(event);
		}
	}

	public void stop() {
		if (!started) {
			throw new IllegalStateException("stop() called, even though I haven't been started yet.  Aggregator=" + name);
		}
		for (ProbeEventSource source : sources) {
			context.removeListener(source, this);
		}
		started = false;
	}

	public List<ProbeEvent> getEvents() {
		return new ArrayList<ProbeEvent>(events);
	}

	/**
	 * Only the recorded events are removed; sources and subscriptions stay as they are.
	 */
	public void clear() {
		events.clear();
	}

	@Override
	public String toString() {
		return name.toString();
	}

}
