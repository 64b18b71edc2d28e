package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysisCarrier;
import com.velrerix.insight.intercept.metrics.CollectedResourceMetricPointsCarrier;
import com.velrerix.insight.intercept.server.ServerNameCarrier;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptorsCarrier;

import java.util.Date;

/**
 * A trace together with what is known of its analysis: each carrier says whether its part is
 * still to be worked out.
 */
public interface TraceInterface extends ServerNameCarrier, TraceErrorsCarrier, EndPointAnalysisCarrier,
        ExternalResourceDescriptorsCarrier, TraceSourceCarrier, CollectedResourceMetricPointsCarrier {
    /**
     * Gives the underlying Trace. Trace itself returns this.
     */
    Trace asTrace();

    TraceId getId();

    ApplicationName getAppName();

    /**
     * The server getters come from ServerNameCarrier, so an implementation must override at least
     * one of them.
     */
    Date getDate();
}
