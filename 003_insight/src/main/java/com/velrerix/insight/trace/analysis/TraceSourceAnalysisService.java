/*
 * Finds the source of a trace by trying a set of source analyzers on its root frame, and does so
 * only when the configuration property turns it on, which is off by default. Spring injects the
 * analyzers through setAnalyzers, and then afterPropertiesSet freezes the collection and reads the
 * flag. Because that callback overwrites both fields, the values given to the two-argument
 * constructor hold only while it has not run. A carrier can supply a ready source, and a
 * null-source marker from any step is turned into null.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightService;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.intercept.trace.TraceSourceAnalyzer;
import com.velrerix.insight.intercept.trace.TraceSourceCarrier;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@InsightService
public class TraceSourceAnalysisService implements InitializingBean {
	/**
	 * controls whether or not to find the trace source
	 */
    public static final String  INSIGHT_ENABLE_TRACE_SOURCE="insight.enable.trace.source";
    public static final boolean DEFAULT_INSIGHT_ENABLE_TRACE_SOURCE=false;

    private Collection<? extends TraceSourceAnalyzer> analyzers;
    private boolean active;

    /**
     * Used by the container, which then fills the analyzers through setAnalyzers.
     */
    TraceSourceAnalysisService() {
    	// Empty constructor
    }

    TraceSourceAnalysisService(boolean active, Collection<? extends TraceSourceAnalyzer> analyzers) {
    	this.analyzers = analyzers;
    	this.active = active;
    }

	@Override
	public void afterPropertiesSet() throws Exception {
		// No analyzers gives an empty list; otherwise the collection is wrapped unmodifiable, so
		// the field is non-null after initialization.
		analyzers = (ListUtil.size(analyzers) <= 0) ? Collections.<TraceSourceAnalyzer>emptyList() : Collections.unmodifiableCollection(analyzers);
		active = PropertiesUtil.getBooleanProperty(ConfigUtils.getInstance(),
				INSIGHT_ENABLE_TRACE_SOURCE, DEFAULT_INSIGHT_ENABLE_TRACE_SOURCE);
	}

    /**
     * @param traceAccess The trace whose source is to be located
     * @return  The {@link TraceSource} {@link TraceSourceAnalyzer} to be associated
     * with the supplied trace - <code>null</code> if not active or if no
     * analyzers or no match.
     */
    public TraceSource locateTraceSource(TraceInterface traceAccess) {
    	// Returns null at once when the service is off, the trace is null or there is nothing to
    	// try, so the carrier is not consulted either.
    	if (!active || (traceAccess == null) || (ListUtil.size(analyzers) <= 0)) {
    		return null;
    	}
    	
    	TraceSource source = null;
    	if (traceAccess instanceof TraceSourceCarrier) {
    		TraceSourceCarrier carrier = (TraceSourceCarrier) traceAccess;
    		if (!carrier.isTraceSourceAnalysisRequired()) {
    			source = carrier.getTraceSource();
    		}
    	}
    	
    	// Reached when there is no carrier, when the carrier asks for analysis, or when it carried
    	// null; the analyzers run in iteration order and the first non-null source ends the loop.
    	if (source == null) {
    		Frame root = traceAccess.asTrace().getRootFrame();
    		for (TraceSourceAnalyzer analyzer : analyzers) {
    			source = analyzer.getTraceSource(root);
    			if (source != null) {
    				break;
    			}
    		}
    	}

    	// Maps the null-source marker to null so that callers only have to test for null.
    	return TraceSource.isNullSource(source) ? null : source;
    }

    /**
     * @param instances The analyzers to use - ignored if analyzers were already set
     */
    @Autowired(required=false)
    public void setAnalyzers(final Collection<? extends TraceSourceAnalyzer> instances) {
    	// The first non-null collection wins. Since afterPropertiesSet always leaves a non-null
    	// collection, any call after initialization is ignored with a warning.
    	if (analyzers != null) {
    		LogFactory.getLog(getClass()).warn("setAnalyzers() - analyzers already set, ignoring new ones [" + instances + "]");
    	} else {
    		analyzers = instances;
    	}
    }
}
