/*
 * Forwards traces that arrive from agents to the repository. Each data item a transport delivers
 * is checked, and only traces are wrapped in a report and passed to the injected service.
 */
package com.velrerix.insight.dashboard;

import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportAttacher;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.repo.trace.TraceReportService;
import com.velrerix.insight.trace.TraceReport;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hands each trace that an agent sends over a transport to the repository's trace report service.
 */
public class TraceReportAttacher extends CollectionDataTransportAttacher {
    private final TraceReportService reportService;

    /**
     * Spring supplies the service when this class is a bean, and tests may pass one directly.
     */
    @Autowired
    public TraceReportAttacher(TraceReportService service) {
        reportService = service;
    }

    @Override
    protected void handleData(CollectionDataTransport transport, Serializable data, ClassLoader threadLoader, ClassLoader myLoader) {
        // Other data, such as settings messages, is ignored with no error.
        if (data instanceof TraceInterface) {
            // Each trace is wrapped in its own new report, one report per message.
            reportService.processReport(new TraceReport((TraceInterface) data));
        }
    }
}
