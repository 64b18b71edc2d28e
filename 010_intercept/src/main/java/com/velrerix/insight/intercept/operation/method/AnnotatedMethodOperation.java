/*
 * Adds a settable comment, score, example, label override and end-point flag to a method
 * operation; a non-null set label replaces the inherited label, and setting null restores it.
 */
package com.velrerix.insight.intercept.operation.method;

import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.operation.OperationType;

public class AnnotatedMethodOperation extends MethodOperation {

	public static String OPERATION_TYPE_NAME="ANNOTATED_METHOD";
	private String comment;
	private boolean isEndPoint=false;
	private String resourceLabel;
	private int score;
	private String example;

	public AnnotatedMethodOperation(JoinPointBreakDown jpb) {
		super(jpb);
	}

	@Override
	public OperationType getType() {
		return OperationType.valueOf(OPERATION_TYPE_NAME);
	}

	public String getComment() {
		return comment;
	}


	public void setComment(String comment) {
		this.comment = comment;
	}

	
	public boolean isEndPoint() {
		return isEndPoint;
	}
	
	public EndPointName getEndPoint() {
		// Only when flagged, this builds the end-point name from the full class name, '#' and the
		// method string, and reading that method string forces finalization.
		return isEndPoint ? EndPointName.valueOf(getClassName()+"#"+getMethodString()) : null;
	}

	/**
	 * Returns the effective label rather than the resourceLabel field, so it falls back to the
	 * inherited label when none was set.
	 */
	public String getResourceLabel() {
		return getLabel();
	}

	public int getScore() {
		return score;
	}

	public String getExample() {
		return example;
	}

	public String getLabel() {
		return (this.resourceLabel==null) ? super.getLabel() : this.resourceLabel;
	}

	public void setLabel(String label) {
		this.resourceLabel=label;
	}

	public void setScore(int score) {
		this.score=score;
	}

	public void setExample(String example) {
		this.example=example;
	}

	public void setIsEndPoint(boolean isEndPoint) {
		this.isEndPoint = isEndPoint;
	}
}
