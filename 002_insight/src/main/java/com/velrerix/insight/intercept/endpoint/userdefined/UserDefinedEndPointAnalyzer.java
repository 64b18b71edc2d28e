package com.velrerix.insight.intercept.endpoint.userdefined;

import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;

/**
 * Finds the end point that a user defined ({@link UserDefinedEndPointAnalyzerDescriptor}):
 * the first operation of the trace (outer before inner, earlier before later) that matches
 * the definition. Its end point has the highest score, a user's choice outranking any other.
 */
public class UserDefinedEndPointAnalyzer {
    private final UserDefinedEndPointAnalyzerDescriptor descriptor;

    public UserDefinedEndPointAnalyzer(UserDefinedEndPointAnalyzerDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public UserDefinedEndPointAnalyzerDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @return The frame of the end point - {@code null} if the trace has none
     */
    public Frame getScoringFrame(Trace trace) {
        return findFrame(trace.getRootFrame(), OperationType.valueOf(descriptor.getOperationType()));
    }

    public EndPointAnalysis locateEndPoint(Frame frame, int depth) {
        Operation op = frame.getOperation();
        String name = descriptor.getEndPointName();
        // Integer.MAX_VALUE outranks every other score, e.g. the default's 0. The name and its key
        // come from the descriptor; only the label comes from the operation. Depth is ignored.
        return new EndPointAnalysis(frame.getRange(), name, name, op.getLabel(), Integer.MAX_VALUE, op);
    }

    private Frame findFrame(Frame frame, OperationType type) {
        Operation op = frame.getOperation();
        // An unlabelled operation never matches; matches() requires the whole label to fit the
        // pattern, not just a part of it.
        if ((op.getType() == type) && (op.getLabel() != null) && descriptor.getLabelPattern().matcher(op.getLabel()).matches()) {
            return frame;
        }

        // Pre-order: a frame is tested before its children, and earlier children before later
        // ones. The first match ends the search.
        for (Frame child : frame.getChildren()) {
            Frame found = findFrame(child, type);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(descriptor);
    }
}
