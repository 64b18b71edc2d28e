/*
 * Holder that wires a DefaultProbeFactory into a ThreadLocalProbeContextRepository and wraps that
 * in an InsightCapture. The shared INSTANCE is created when the class loads. The constructor is
 * public, so each new holder builds its own separate capture chain.
 */
package com.velrerix.insight.repo.metric.capture;

import com.velrerix.insight.repo.metric.capture.impl.DefaultProbeFactory;
import com.velrerix.insight.repo.metric.capture.impl.ThreadLocalProbeContextRepository;

public class InsightCaptureHolder {
    private final static InsightCaptureHolder INSTANCE = new InsightCaptureHolder();
    private InsightCapture capture;

    public InsightCaptureHolder() {
        ProbeFactory factory = new DefaultProbeFactory();
        ProbeContextRepository repo = new ThreadLocalProbeContextRepository(factory);
        capture = new InsightCapture(repo);
    }

    public InsightCapture getCapture() {
        return capture;
    }

    public static InsightCaptureHolder getInstance() {
        return INSTANCE;
    }
}
