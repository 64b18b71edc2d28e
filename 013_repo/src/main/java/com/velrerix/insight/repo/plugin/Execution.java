package com.velrerix.insight.repo.plugin;

import org.springframework.core.io.Resource;

/**
 * Lower order runs first: RUN_FIRST (1) before RUN_EARLY (25), RUN_NORMAL (50), RUN_LATER (75) and
 * RUN_LAST (100).
 */
public class Execution {
	// priorities
	public static final int RUN_LAST = 100;

	public static final int RUN_LATER = 75;

	public static final int RUN_NORMAL = 50;

	public static final int RUN_EARLY = 25;

	public static final int RUN_FIRST = 1;

	private final Resource resource;
	private final int order;
	
	/**
	 * @param resource resource associated with execution
	 * @param order of execution, lower numbers execute first.
	 */
	private Execution (Resource resource, int order) {
		super();
		this.resource = resource;
		this.order = order;
	}
	
	static public Execution ofResource (Resource resource, int order) {
		return new Execution(resource, order);
	}
	
	static public Execution ofResource (Resource resource) {
		// Uses RUN_NORMAL (50) when no order is given.
		return ofResource(resource, RUN_NORMAL/*default*/);
	}

	/**
	 * The order in which the resource should be run.
	 * @return
	 */
	public int getOrder() {
		return order;
	}

	public Resource getResource() {
		return resource;
	}
}
