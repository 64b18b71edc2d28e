package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;

import java.util.List;

/**
 * Callers must handle a null result, which means no endpoint was found in the trace.
 */
public interface EndPointAnalyzer {
    /**
     * locate the endpoint measurement for the interaction captured in the Trace.
     * @param trace the trace to find the endpoint measurement for.
     * @return the endpoint measurement for the trace. if none was found, return null.
     */
    EndPointAnalysis locateEndPoint(Trace trace);

    /**
     * @return the frame of the trace that this analyzer would score - null if none
     */
    Frame getScoringFrame(Trace trace);

    /**
     * @param depth the frame's depth in its trace (the root's is 0)
     */
    EndPointAnalysis locateEndPoint(Frame frame, int depth);

    /**
     * @param depth the frame's depth in its trace (the root's is 0)
     * @return the frame's score as an end point: the higher, the likelier
     */
    int getScore(Frame frame, int depth);

    /**
     * @return the types of the operations this analyzer looks at
     */
    List<OperationType> getOperationTypes();
}
