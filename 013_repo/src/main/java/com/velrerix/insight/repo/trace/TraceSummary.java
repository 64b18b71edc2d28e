package com.velrerix.insight.repo.trace;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.resource.ContextualResourceLabel;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.TimeRange;

/**
 * A summarized form of a complete or partial trace.
 */
public class TraceSummary {
	private final TraceId id;
	private final String label;
	private final TimeRange range;
	private final ApplicationName appName;
	private final String endPointLabel;
	private final String serverLabel;
	private String extResourceLabel;
	private final int errorCount;
	private final String errorText;

	public TraceSummary(TraceId traceId, String traceLabel, TimeRange traceRange, ApplicationName app, int errCount,
			String errText, ContextualResourceLabel resourceLabel) {
		id = traceId;
		label = traceLabel;
		range = traceRange;
		appName = app;
		errorCount = errCount;
		errorText = errText;
		// The labels come back in the order of the types requested: end point, then server, then
		// the optional external resource.
		final String[] labelParts = resourceLabel.getLabels(ResourceType.APPLICATION_END_POINT, ResourceType.SERVER,
				ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE);
		endPointLabel = labelParts[0];
		serverLabel = labelParts[1];
		// The external label is set only when a third part is returned; otherwise it stays null.
		if (labelParts.length > 2) {
			extResourceLabel = labelParts[2];
		}
	}

	/**
	 * @return the id
	 */
	public TraceId getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the the extResourceLabel (e.g.jdbc:oracle), or null if not relevant
	 */
	public String getExtResourceLabel() {
		return extResourceLabel;
	}

	/**
	 * @return the endPoint label calculated in the constructor
	 */
	public String getEndPointLabel() {
		return endPointLabel;
	}

	/**
	 * @return the server label calculated in the constructor
	 */
	public String getServerLabel() {
		return serverLabel;
	}

	/**
	 * @return the range
	 */
	public TimeRange getRange() {
		return range;
	}

	/**
	 * @return the appName
	 */
	public ApplicationName getApplicationName() {
		return appName;
	}

	/**
	 * @return the errorCount
	 */
	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * @return the errorText
	 */
	public String getErrorText() {
		return errorText;
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TraceSummary other = (TraceSummary) obj;
		return ObjectUtil.typedEquals(getId(), other.getId());
	}

	@Override
	public String toString() {
		return getId() + ": " + getEndPointLabel() + "[" + getLabel() + "]";
	}
}
