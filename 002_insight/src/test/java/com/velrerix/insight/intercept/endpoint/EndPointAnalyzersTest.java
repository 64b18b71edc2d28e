/*
 * Builds a two-frame trace by hand, an HTTP root with one METHOD child, and checks that a
 * user-defined analyzer, matching the child by operation type and label pattern, scores above the
 * registry's first analyzer, which names the end point after the root label. It also checks that a
 * non-matching setting finds no frame, that a bad pattern fails to parse, and that unregistering
 * empties the registry.
 */
package com.velrerix.insight.intercept.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.endpoint.userdefined.UserDefinedEndPointAnalyzer;
import com.velrerix.insight.intercept.endpoint.userdefined.UserDefinedEndPointAnalyzerDescriptor;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EndPointAnalyzersTest {
    @Test
    public void userDefinedEndPointOutscoresTheDefaultRootOne() {
        List<Frame> children = new ArrayList<Frame>();
        // The children list is filled after the root exists so that the child can name the root as
        // its parent.
        SimpleFrame root = new SimpleFrame(FrameId.valueOf(1), null, new Operation().type(OperationType.HTTP).label("GET /owners/5"), new TimeRange(0, 10), children);
        Operation show = new Operation().type(OperationType.METHOD).label("OwnerController#show");
        children.add(new SimpleFrame(FrameId.valueOf(2), root, show, new TimeRange(2, 5), Collections.<Frame>emptyList()));
        // Only the root frame is set; the analyzers here need nothing else from the trace.
        Trace trace = new Trace(null, null, null, null, root, null);

        EndPointAnalyzersRegistry registry = new EndPointAnalyzersRegistry();
        // The first analyzer in a fresh registry takes the root operation's label, GET /owners/5,
        // as the end point name.
        EndPointAnalysis byDefault = registry.getEndPointAnalyzers().iterator().next().locateEndPoint(trace);
        assertEquals(EndPointName.valueOf("GET /owners/5"), byDefault.getEndPointName());

        // The setting gives operation type, end point name and label pattern, separated by
        // semicolons, as the assertions below bear out.
        UserDefinedEndPointAnalyzer owners = new UserDefinedEndPointAnalyzer(UserDefinedEndPointAnalyzerDescriptor.parseCollectionSettingName("METHOD;Owners;.*#show"));
        registry.registerAnalyzer(owners);
        // The analyzer is read back from the registry to check that registering added it there.
        UserDefinedEndPointAnalyzer userDefined = registry.getUserDefinedEndPointAnalyzers().iterator().next();
        Frame frame = userDefined.getScoringFrame(trace);
        EndPointAnalysis byUser = userDefined.locateEndPoint(frame, 1);
        assertSame(show, byUser.getSourceOperation());
        assertEquals(EndPointName.valueOf("Owners"), byUser.getEndPointName());
        assertTrue(byUser.getScore() > byDefault.getScore());

        // With type HTTP, the root has the right type but a label that fails .*#show, and the
        // child has the wrong type, so no frame is found.
        assertNull(new UserDefinedEndPointAnalyzer(UserDefinedEndPointAnalyzerDescriptor.parseCollectionSettingName("HTTP;Owners;.*#show")).getScoringFrame(trace));
        // An unclosed regular expression makes parsing return null instead of throwing.
        assertNull(UserDefinedEndPointAnalyzerDescriptor.parseCollectionSettingName("METHOD;Owners;[unclosed"));
        assertTrue(registry.unregisterUserDefinedEndPointAnalyzer(owners));
        assertTrue(registry.getUserDefinedEndPointAnalyzers().isEmpty());
    }
}
