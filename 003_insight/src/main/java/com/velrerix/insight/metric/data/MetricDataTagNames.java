package com.velrerix.insight.metric.data;

/**
 * This class contains a bunch of predefined names of metric data tags
 */
public class MetricDataTagNames {
	
	// generic name for a representative example to an overall data collection it represents
	public static final String REQUEST_URI_EXAMPLE="requestUriExample";
}
