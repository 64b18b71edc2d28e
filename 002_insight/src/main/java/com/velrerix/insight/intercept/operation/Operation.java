package com.velrerix.insight.intercept.operation;

/**
 * Operations travel inside Serializable Frames, so implementations must keep their non-transient
 * fields serializable.
 *
 * An operation is a map of properties (see {@link OperationMap}) with a type, a label and a source
 * code location, built fluently: {@code new Operation().type(t).label(l).put(k, v)}.
 */
public class Operation extends OperationMap {
    private static final long serialVersionUID = 6047451237937093545L;
    private OperationType type;
    private String label;
    private SourceCodeLocation sourceCodeLocation;

    public Operation type(OperationType opType) {
        type = opType;
        return this;
    }

    public Operation label(String opLabel) {
        label = opLabel;
        return this;
    }

    public Operation sourceCodeLocation(SourceCodeLocation location) {
        sourceCodeLocation = location;
        return this;
    }

    /**
     * @return a human readable short familiar description of this operation suitable for rendering to the user.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Get the type of this operation. Useful for clustering similar operations together.
     * @return the operation type.
     */
    public OperationType getType() {
        return type;
    }

    public SourceCodeLocation getSourceCodeLocation() {
        return sourceCodeLocation;
    }
}
