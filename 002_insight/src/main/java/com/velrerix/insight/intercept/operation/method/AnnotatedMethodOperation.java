/*
 * Method operation typed ANNOTATED_METHOD that can also carry a comment and end-point data: a
 * resource key, label, score and example, each set separately after construction. Once the
 * resource label is set, it replaces the class#method label inherited from MethodOperation as the
 * display label.
 */
package com.velrerix.insight.intercept.operation.method;

import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;

/**
 * Is used for labeled, annotated operations, possibly with a description.
 */
public class AnnotatedMethodOperation extends MethodOperation {
    /**
     * getType looks this name up through OperationType.valueOf on each call, which returns the
     * same registered instance every time.
     */
    public static String OPERATION_TYPE_NAME = "ANNOTATED_METHOD";

    private String comment;
    /**
     * Stays false until setEndPoint is called; the resource fields keep their defaults (null, or 0
     * for score) until set, regardless of this flag.
     */
    private boolean isEndPoint = false;
    
    private String resourceKey;
    private String resourceLabel;
    private int score;
    private String example;

    public AnnotatedMethodOperation(String shortClassName, String methodString, Object[] arguments, SourceCodeLocation scl) {
        super(shortClassName, methodString, arguments, scl);
    }

    public OperationType getType() {
        return OperationType.valueOf(OPERATION_TYPE_NAME);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment){
        this.comment = comment;
    }

    public boolean isEndPoint() {
        return isEndPoint;
    }

    public void setEndPoint(boolean endPoint) {
        isEndPoint = endPoint;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getResourceLabel() {
        return resourceLabel;
    }

    public int getScore() {
        return score;
    }

    public String getExample() {
        return example;
    }

    /**
     * Falls back to the class#method label while no resource label is set; e.g. after
     * setLabel("Checkout"), getLabel returns "Checkout".
     */
    public String getLabel() {
        if (resourceLabel == null) {
            return super.getLabel();
        }
        return this.resourceLabel;
    }

    /**
     * Writes resourceLabel, so getResourceLabel and getLabel both return this value, and setting
     * null restores the inherited label.
     */
    public void setLabel(String label) {
        this.resourceLabel = label;
    }

    public void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setExample(String example) {
        this.example = example;
    }
}
