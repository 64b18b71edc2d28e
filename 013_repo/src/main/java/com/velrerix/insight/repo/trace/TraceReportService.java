package com.velrerix.insight.repo.trace;

import com.velrerix.insight.trace.TraceReport;

/**
 * Accepts trace reports and runs each contained trace through analysis.
 */
public interface TraceReportService
{
    /**
     * Handles every trace in the report in order; the processed count rises once per trace.
     */
    public void processReport(TraceReport report);
    /**
     * @return the total traces this handler has processed
     */
    public long getTracesProcessed();
}
