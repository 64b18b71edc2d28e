package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;

import java.util.Collections;
import java.util.List;

/**
 * Takes any trace's root operation as its end point, named by the operation's label
 * ({@link #DEFAULT_ENDPOINT} if it has none), with the lowest score so that any other
 * analyzer's end point is preferred.
 */
public class DefaultEndPointAnalyzer implements EndPointAnalyzer {
    public static final EndPointName DEFAULT_ENDPOINT = EndPointName.valueOf("default");

    @Override
    public EndPointAnalysis locateEndPoint(Trace trace) {
        // Depth 0, since the scoring frame is the root.
        return locateEndPoint(getScoringFrame(trace), 0);
    }

    @Override
    public Frame getScoringFrame(Trace trace) {
        return trace.getRootFrame();
    }

    @Override
    public EndPointAnalysis locateEndPoint(Frame frame, int depth) {
        Operation op = frame.getOperation();
        // The name serves as the end point's name, key and label alike; an empty label falls back
        // to "default" just like a null one.
        String label = op.getLabel(), name = ((label == null) || label.isEmpty()) ? DEFAULT_ENDPOINT.getName() : label;
        return new EndPointAnalysis(frame.getRange(), name, name, name, getScore(frame, depth), op);
    }

    @Override
    public int getScore(Frame frame, int depth) {
        // Frame and depth are ignored; 0 ranks below a user-defined analyzer's Integer.MAX_VALUE.
        return 0;
    }

    /**
     * @return None: it looks at whatever operation the root is
     */
    @Override
    public List<OperationType> getOperationTypes() {
        return Collections.emptyList();
    }
}
