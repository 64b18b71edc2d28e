/*
 * Combines several trace error analyzers into one. Each child is run on the same trace in the
 * order given, and all the errors they report are concatenated into one list. Children that report
 * nothing add nothing, and with no children at all an empty list comes back.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceErrorAnalyzer;
import com.velrerix.insight.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class MultiTraceErrorAnalyzer implements TraceErrorAnalyzer {
    private final Collection<TraceErrorAnalyzer> children;
    private final Log log = LogFactory.getLog(getClass());

    public MultiTraceErrorAnalyzer(TraceErrorAnalyzer ... analyzers) {
        this((ArrayUtil.length(analyzers) <= 0) ? Collections.<TraceErrorAnalyzer>emptyList() : Arrays.asList(analyzers));
    }

    public MultiTraceErrorAnalyzer(Collection<? extends TraceErrorAnalyzer> analyzers) {
        // Copies the given analyzers so later changes to the caller's collection do not reach this
        // instance. Null or empty input leaves it with no children.
        children = CollectionUtils.isEmpty(analyzers) ? Collections.<TraceErrorAnalyzer>emptyList() : new ArrayList<TraceErrorAnalyzer>(analyzers);
        if (CollectionUtils.isEmpty(children)) {
            log.warn("No " + TraceErrorAnalyzer.class.getSimpleName() + "-s available");
        }
    }

    @Override
    public List<TraceError> locateErrors(Trace trace) {
        if (CollectionUtils.isEmpty(children)) {
            if (log.isDebugEnabled())
                log.debug("locateErrors(" + trace + ") no analyzers");
            return Collections.emptyList();
        }

        List<TraceError> res=null;
        for (TraceErrorAnalyzer ana : children) {
            Collection<? extends TraceError> errs = ana.locateErrors(trace);
            if (CollectionUtils.isEmpty(errs)) {
                continue;
            }

            if (log.isDebugEnabled())
                log.debug("locateErrors(" + trace + ")[" + ana.getClass().getSimpleName() + "] generated " + errs.size() + " errors");
            if (log.isTraceEnabled()) {
                for (TraceError err : errs) {
                    log.debug("locateErrors(" + trace + ")[" + ana.getClass().getSimpleName() + "]: " + err);
                }
            }

            // The result list is created only once some child reports errors. Its initial size is
            // the child count, which is only a capacity hint.
            if (res == null)
                res = new ArrayList<TraceError>(children.size());
            res.addAll(errs);
        }

        // Callers get a list, not null, even when every child returned null or an empty
        // collection.
        if (res == null)
            return Collections.emptyList();

        return res;
    }
}
