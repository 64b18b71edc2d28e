/*
 * Holds common metric keys, each parsed from a name followed by a type tag after ":type=". The
 * private constructor keeps the class from being instantiated.
 */
package com.velrerix.insight.metric;

/**
 * Common metric keys
 */
public class Metrics {
	
    public static final MetricKey INVOCATION_COUNT = MetricKey.valueOf("invocationCount:type=counter");
    public static final MetricKey ERROR_COUNT = MetricKey.valueOf("errorCount:type=counter");
	public static final MetricKey ENDPOINT_RESPONSE_TIME = MetricKey.valueOf("endPointResponseTime:type=response_time");
	public static final MetricKey HEALTH = MetricKey.valueOf("health:type=napdex");
	
	/**
	 * Both health keys use the sickestChild type.
	 */
	public static final MetricKey APPLICATION_HEALTH = MetricKey.valueOf("applicationHealth:type=sickestChild");
    public static final MetricKey APPLICATION_INSTANCE_HEALTH = MetricKey.valueOf("applicationInstanceHealth:type=sickestChild");

    
	private Metrics() {}
	
}
