package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.StopWatchFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.time.StopWatch;
import com.velrerix.insight.util.time.TimeRange;
import com.velrerix.insight.util.time.TimeUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builders for fake HTTP operations, frames and traces used by tests.
 */
public class TraceUtil {
    /**
     * Creates {@link SimpleFrame} instances for testing purposes
     */
    public static abstract class TestFrameCreator {
        public Frame makeFrame(String path) {
            // The one-argument form makes a 1 ms frame.
            return makeFrame(path, 1L);
        }
        
        public Frame makeFrame(String path, long durationMillis) {
            // The frame has id 0 and starts at 0 ms.
            return makeFrame(FrameId.valueOf(0L), path, 0L, durationMillis, Collections.<Frame>emptyList());
        }
        
        /**
         * Package-private, so subclasses outside this package cannot implement it.
         */
        abstract Frame makeFrame(FrameId id, String path, long startMe, long endMe, List<Frame> children);
    }
    /**
     * A simple {@link TestFrameCreator} that simply creates a {@link SimpleFrame} with a
     * hard-coded path
     */
    public static class DefaultTestFrameCreator extends TestFrameCreator {
        @Override
        public Frame makeFrame(FrameId id, String path, long startMS, long endMS, List<Frame> children) {
            // Millisecond bounds are converted to nanoseconds for the frame range.
            return new SimpleFrame(id, null, createFakeOperation(path), TimeRange.nanoTimeRange(TimeUtil.millisToNanos(startMS), TimeUtil.millisToNanos(endMS)), children);
        }
    }
    public static class NetworkAwareTestFrameCreator extends TestFrameCreator {
        private Map<String, String> params;
        /**
         * Package-private. Callers outside this package reach it through the makeFrameTree
         * overload that takes a params map.
         */
        NetworkAwareTestFrameCreator (Map<String, String> frameParams) {
            super();
            this.params = frameParams;
        }
        @Override
        public Frame makeFrame(FrameId id, String path, long startMS, long endMS, List<Frame> children) {
            // params must hold remoteAddr, remotePort, localAddr, localPort and contentLength. The
            // ports and the length go through Integer.parseInt, so a missing or non-numeric entry
            // throws NumberFormatException. The request and response maps come from
            // createFakeOperation.
            Operation op = createFakeOperation(path);
            ((OperationMap)op.get("request", OperationMap.class))
                .put("remoteAddr", params.get("remoteAddr"))
                .put("remotePort", Integer.parseInt(params.get("remotePort")))
                .put("localAddr", params.get("localAddr"))
                .put("localPort", Integer.parseInt(params.get("localPort")))
                ;
            ((OperationMap)op.get("response", OperationMap.class))
                .put("contentSize", Integer.parseInt(params.get("contentLength")));
            return new SimpleFrame(id, null, op, TimeRange.nanoTimeRange(TimeUtil.millisToNanos(startMS), TimeUtil.millisToNanos(endMS)), children);
        }
    }

    /**
     * A special creator making {@link StopWatchFrame} instances
     */
    public static class StopWatchTestFrameCreator extends TestFrameCreator {
        @Override
        public Frame makeFrame(FrameId id, String path, long startMS, long endMS, List<Frame> children) {
            // Stub watch: start is ignored and mark returns 1, 2, 3 and so on. The timing recorded
            // during enter and exit does not come from a real clock.
            StopWatch watch=new StopWatch() {
                    long    calls=0L;
                    @Override
                    public void start(long now) {
                        // ignored
                    }

                    @Override
                    public long mark() {
                        calls++;
                        return calls;
                    }
                };
            StopWatchFrame  frame=new StopWatchFrame(id, null, watch);
            frame.enter(createFakeOperation(path));
            frame.exit();
            // The requested millisecond bounds are set only after enter and exit have run with the
            // stub watch.
            frame.setRange(TimeRange.nanoTimeRange(TimeUtil.millisToNanos(startMS), TimeUtil.millisToNanos(endMS)));
            frame.setChildren(children);
            return frame;
        }
    }

    /**
     * Creates a simple test operation for a hypothetical HTTP request.
     * This method builds an operation with labeled, typed maps and lists.
     * It sets the source code line where the HTTP intercept started
     * constructing the Operation object to 99, and the class/local name/method name 
     * to com.foo.MyClass.MyMethod.
     *
     * @return Operation object that is as the result of an HTTP request.
     * The uri is set to the path parameter. The Request map contains a servletName similar to the path,
     * to simulate finding a real servlet mapping and building a Request object with a servlet mapping cache.
     */
    public static Operation createFakeOperation(String path) {
    	Operation result = new Operation()
    		.label(path)
    		.type(OperationType.HTTP);

    	OperationMap reqMap = result.createMap("request");
    	reqMap.put("uri", path);
    	// Every '/' becomes '_', so "/path" gives "_path".
    	reqMap.put("servletName", path.replaceAll("/", "_"));
    	reqMap.put("contextAvailable", true);
    	
    	OperationMap respMap = result.createMap("response");
    	respMap.put("statusCode", 200);
    	
    	OperationList list = result.createList("alist");
    	list.add("one");
    	// The list holds a String, an Integer and a Double. isFakeOperation checks only the size
    	// and the entries at index 0 and 2.
    	list.add(2);
    	list.add(3.0);

    	SourceCodeLocation fakeLocation = new SourceCodeLocation(
    		"com.foo.MyClass", "MyMethod", 99);
    	result.sourceCodeLocation(fakeLocation);

    	return result;
    }

    /**
     * Checks whether an operation has the request map, response map and
     * list contents produced by createFakeOperation
     */
    public static boolean isFakeOperation(Operation op) {
    	if (!op.getType().equals(OperationType.HTTP)) {
    		return false;
    	}
    	
    	OperationMap req = op.get("request", OperationMap.class);
    	if (req == null) {
    		return false;
    	}
    	
    	if (req.get("servletName", String.class) == null) {
    		return false;
    	}

    	if (!req.get("contextAvailable", Boolean.class)) {
    		return false;
    	}
    	
    	OperationMap resp = op.get("response", OperationMap.class);
    	if (resp == null) {
    		return false;
    	}
    	
    	if (resp.get("statusCode", Number.class).intValue() != 200) {
    		return false;
    	}

    	// only test the list if it's there
    	OperationList list = op.get("alist", OperationList.class);
    	// Operations without "alist" can still pass; only its presence makes the contents matter.
    	if (list != null) {
        	if (list.size() != 3) {
        		return false;
        	}
        	
        	if (!list.get(0).equals("one")) {
        		return false;
        	}

        	// The stored element decides equality, so only a Double 3.0 matches; an Integer 3 or a
        	// Float does not.
        	if (!list.get(2).equals(3.0)) {
        		return false;
        	}
    	}
    	
    	return true;
    }

    /**
     * Creates a simple {@link SimpleFrame} representation with 
     * request details
     */
    public static Frame makeFrame(final String path) {
        // This gives a 500 ms frame, unlike TestFrameCreator.makeFrame(path), which gives 1 ms.
        return new DefaultTestFrameCreator().makeFrame(path, 500L);
    }

    public static Frame makeFrame(final String path, final long duration) {
        return new DefaultTestFrameCreator().makeFrame(path, duration);
    }

    /**
     * Creates a simple trace representation with 
     * a single frame with request details
     */
    public static Trace makeTrace() {
    	return makeTrace("app", "/path", "traceId", new DefaultTestFrameCreator());
    }

    public static Trace makeTrace(String app, String path, String traceId) {
    	return makeTrace(app, path, traceId, new DefaultTestFrameCreator());
    }

    public static Trace makeTrace(String app, String path, String traceId, long durationMillis) {
        return makeTrace(app, path, traceId, new DefaultTestFrameCreator(), durationMillis);
    }

    public static Trace makeTrace(String app, String path, String traceId, TestFrameCreator creator) {
    	ApplicationName appKey = ApplicationName.valueOf(app);
        return Trace.newInstance(appKey, TraceId.valueOf(traceId), creator.makeFrame(path));
    }

    public static Trace makeTrace(String app, String path, String traceId, TestFrameCreator creator, long durationMillis) {
        ApplicationName appKey = ApplicationName.valueOf(app);
        return Trace.newInstance(appKey, TraceId.valueOf(traceId), creator.makeFrame(path, durationMillis));
    }

    /**
     * Creates a simple trace tree (3 children per frame, 3 levels deep) with 
     * request details in each frame
     */
    public static Trace makeTraceTree() {
        return makeTraceTree("app", "/path", "traceId", new DefaultTestFrameCreator());
    }

    public static Trace makeTraceTree(String app, String path, String traceId) {
    	return makeTraceTree(app, path, traceId, new DefaultTestFrameCreator());
    }

    public static Trace makeTraceTree(String app, String path, String traceId, TestFrameCreator creator) {
    	ApplicationName appKey = ApplicationName.valueOf(app);
        // The root starts at 1 ms, lasts 1000 ms, and has depth 3 with 3 children per frame.
        // Durations go 1000, then 332, then 109, then 35 for the leaves, which gives 40 frames in
        // all.
        return Trace.newInstance(appKey, TraceId.valueOf(traceId), makeFrameTree(path, 1L, 1000L, 3, 3, creator));
    }

    /**
     * Creates a simple tree of frames up to the specified depth
     *
     * @param path The request path used for every frame
     * @param startMillis The starting time in milliseconds for the top frame
     * @param durationMillis The duration in milliseconds for the top frame
     * @param depth The depth of the tree represented by the returned frame
     * @param childrenPerFrame The number of children created for each frame
     * @return Frame representing the root frame of the resulting tree
     */
    public static Frame makeFrameTree(String path, long startMillis, long durationMillis, int depth, int childrenPerFrame) {
    	return makeFrameTree(path, startMillis, durationMillis, depth, childrenPerFrame, new DefaultTestFrameCreator());
    }

    public static Frame makeFrameTree(String path, long startMillis, long durationMillis, int depth, int childrenPerFrame, TestFrameCreator creator) {
        // A fresh counter, so frame ids start at 1 for each tree.
        return makeFrameTree(new AtomicLong(), path, startMillis, durationMillis, depth, childrenPerFrame, creator);
    }
    public static Frame makeFrameTree(String path, long startMillis, long durationMillis, int depth, int childrenPerFrame, Map<String, String> params) {
        NetworkAwareTestFrameCreator frameCreator = new NetworkAwareTestFrameCreator(params);
        return makeFrameTree(path, startMillis, durationMillis, depth, childrenPerFrame, frameCreator);
    }
    public static Frame makeFrameTree(AtomicLong frameId, String path, long startMillis, long durationMillis, int depth, int childrenPerFrame,
    		final TestFrameCreator creator) {
        // Each child gets an even share minus 1 ms. Example: 1000 ms over 3 children gives 332 ms
        // each. Siblings start at offsets 0, 332 and 664, which leaves 4 ms unused at the end of
        // the parent.
        long childDuration = (childrenPerFrame > 0) ? (durationMillis / childrenPerFrame) - 1L : 0L;

        // check if should create node without children
        if ((depth <= 0) || (childDuration <= 0L) || (childrenPerFrame <= 0)) {
            // A non-positive duration is widened to 1 ms, so a leaf's range is never empty.
            return creator.makeFrame(FrameId.valueOf(frameId.incrementAndGet()), path, startMillis, startMillis + ((durationMillis  > 0L) ? durationMillis : 1L), Collections.<Frame>emptyList());
        }
        
        List<Frame> children = new LinkedList<Frame> ();
        for (int i = 0; i < childrenPerFrame; i++) {
            // Children share the counter and take their ids before the parent does, so ids are
            // assigned in post-order.
            Frame child = makeFrameTree(frameId, path, startMillis + (i * childDuration), childDuration, depth - 1, childrenPerFrame, creator);
                    
            children.add(child);
        }

        // The parent's id is taken after all its descendants, so the root gets the highest id (40
        // in the default tree).
        return creator.makeFrame(FrameId.valueOf(frameId.incrementAndGet()), path, startMillis, startMillis + durationMillis, children);
    }
}
