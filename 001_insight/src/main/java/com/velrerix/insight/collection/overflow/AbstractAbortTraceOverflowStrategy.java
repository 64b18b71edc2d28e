package com.velrerix.insight.collection.overflow;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.ThreadLocalFrameBuilder;
import com.velrerix.insight.util.props.AggregatePropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.system.SystemPropertiesSystemInformation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles the traces that were aborted (see {@link ThreadLocalFrameBuilder#ABORT_TRACE_HINT}): they
 * will not be dispatched, so their further operations build no frames and are only counted, to
 * match each exit with its entry. The frames already open exit as usual.
 */
public abstract class AbstractAbortTraceOverflowStrategy extends OverflowStrategy {
    /**
     * The most frames a trace may have: system property or insight.properties entry
     */
    public static final String MAX_FRAMES_PROP = "insight.max.frames";
    public static final long DEFAULT_MAX_FRAMES = 3000L;
    /**
     * Counts the operations entered but not built as frames that have not exited yet
     */
    static final String FRAME_COUNT_HINT = "__overflow_frame_count";

    protected AbstractAbortTraceOverflowStrategy() {
        super();
    }

    public boolean isAborted(FrameBuilder builder) {
        return builder.getHint(ThreadLocalFrameBuilder.ABORT_TRACE_HINT) != null;
    }

    @Override
    protected void handleEnter(FrameBuilder builder, Operation op) {
        // Entering builds no frame here and only raises the count, which the matching exit then
        // takes back.
        addFrameCount(builder);
    }

    @Override
    public Frame exit(FrameBuilder builder) {
        AtomicLong count = builder.getHint(FRAME_COUNT_HINT, AtomicLong.class);
        // Entries are nested, so while counted entries are open, the next exit is the innermost of
        // them and must come before any real frame.
        if ((count != null) && (count.get() > 0L)) {
            subFrameCount(builder);
            return null;
        }

        // The count is zero or was never set, so this exit belongs to a built frame.
        return builder.exit();
    }

    static void addFrameCount(FrameBuilder builder) {
        AtomicLong count = builder.getHint(FRAME_COUNT_HINT, AtomicLong.class);
        if (count == null) {
            builder.setHint(FRAME_COUNT_HINT, new AtomicLong(1L));
        } else {
            count.incrementAndGet();
        }
    }

    static void subFrameCount(FrameBuilder builder) {
        // Called only after exit() saw a positive count, so the hint exists and the count never
        // drops below zero.
        builder.getHint(FRAME_COUNT_HINT, AtomicLong.class).decrementAndGet();
    }

    /**
     * Read on each call, so that a changed setting applies to the next operation
     */
    static long getInsightMaxFrames() {
        // A new source on each call, reading both the system properties and the configuration
        // files.
        return PropertiesUtil.getLongProperty(new AggregatePropertySource(SystemPropertiesSystemInformation.getInstance(),
                ConfigUtils.getInstance()), MAX_FRAMES_PROP, DEFAULT_MAX_FRAMES);
    }
}
