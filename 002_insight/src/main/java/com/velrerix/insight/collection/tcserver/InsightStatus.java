package com.velrerix.insight.collection.tcserver;

/**
 * Provide information about whether Insight is enabled for the application.
 */
public abstract class InsightStatus {
	private static final String INSIGHT_PROPERTY = "insight.enabled";

	/** Returns <code>true</code> if Insight is enabled, else <code>false</code> */
	public static final boolean isInsightEnabled() {
		// Defaults to enabled when the property is unset; any value other than "true"
		// (case-insensitive) disables Insight.
		return Boolean.valueOf(System.getProperty(INSIGHT_PROPERTY, "true"));
	}

}
