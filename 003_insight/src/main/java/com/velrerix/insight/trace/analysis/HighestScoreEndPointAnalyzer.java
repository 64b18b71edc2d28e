/*
 * Picks one endpoint for a trace by asking user-defined analyzers from the shared
 * EndPointAnalyzersRegistry and then a list of child analyzers which one best explains it.
 * User-defined analyzers run first, and the first one that finds a scoring frame wins outright.
 * Only if none does are the children consulted in list order, and each replaces the current result
 * only when its score is strictly higher. The operation that produced the winning endpoint is
 * flagged with an "epSource" attribute. The operation types this composite reports are the union
 * of its children's, fixed when it is built.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.endpoint.EndPointAnalyzer;
import com.velrerix.insight.intercept.endpoint.EndPointAnalyzersRegistry;
import com.velrerix.insight.intercept.endpoint.userdefined.UserDefinedEndPointAnalyzer;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameUtil;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.ListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * Uses the highest score rule to returns the matching {@link EndPointAnalysis}
 */
public class HighestScoreEndPointAnalyzer implements EndPointAnalyzer {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Copy of the analyzers given at construction, or an empty list. Its order matters because on
     * equal scores the earlier child keeps the win.
     */
    private final List<EndPointAnalyzer> children;
    /**
     * Union of the children's operation types, sorted and de-duplicated by name and unmodifiable.
     * It is empty when there are no children.
     */
    private final List<OperationType> operationTypes;

    public HighestScoreEndPointAnalyzer(EndPointAnalyzer ... analyzers) {
        // A null or zero-length array becomes an empty list, so the collection constructor handles
        // both forms the same way.
        this((ArrayUtil.length(analyzers) <= 0) ? Collections.<EndPointAnalyzer>emptyList() : Arrays.asList(analyzers));
    }

    public HighestScoreEndPointAnalyzer(Collection<? extends EndPointAnalyzer> analyzers) {
        children = CollectionUtils.isEmpty(analyzers) ? Collections.<EndPointAnalyzer>emptyList() : new ArrayList<EndPointAnalyzer>(analyzers);
        if (CollectionUtils.isEmpty(children)) {
            operationTypes = Collections.emptyList();
            log.warn("No " + EndPointAnalyzer.class.getSimpleName() + "-s available");
        } else {
            // With the name comparator, two types with the same name count once. For example,
            // children reporting [A, B] and [B, C] yield [A, B, C].
            Collection<OperationType> types = new TreeSet<OperationType>(OperationType.BY_NAME_COMPARATOR);
            for (EndPointAnalyzer ana : children) {
                Collection<OperationType> anaTypes = ana.getOperationTypes();
                if (ListUtil.size(anaTypes) <= 0) {
                    continue;
                }
                types.addAll(anaTypes);
            }

            this.operationTypes = Collections.unmodifiableList(new ArrayList<OperationType>(types));
        }
    }

    @Override
    public EndPointAnalysis locateEndPoint(Trace trace) {
        final boolean    debugLog=log.isDebugEnabled();
        // Without children no endpoint can be chosen, so null is returned here before any
        // registered user-defined analyzer is even looked at.
        if (CollectionUtils.isEmpty(children)) {
            if (debugLog)
                log.debug("locateEndPoint(" + trace + ") No analyzers");
            return null;
        }

        final boolean traceLog = log.isTraceEnabled();
        Operation epSourceOperation = null;
        EndPointAnalysis highestScore = null;
        /*
         * User defined endpoints are checked first and take priority
         * over the child analyzers
         */
        EndPointAnalyzersRegistry endPointRegistry = EndPointAnalyzersRegistry.getInstance();
        Set<UserDefinedEndPointAnalyzer> userDefinedEndPointAnalyzers = endPointRegistry.getUserDefinedEndPointAnalyzers();
        // User-defined analyzers are tried in the registry set's iteration order. The first whose
        // scoring frame is not null decides the endpoint with no score comparison, and the loop
        // stops there.
        if (ListUtil.size(userDefinedEndPointAnalyzers) > 0) {
        	// we use the first user defined analyzer to return a match 
        	 for (UserDefinedEndPointAnalyzer userDefinedEndPointAnalyzer : EndPointAnalyzersRegistry.getInstance().getUserDefinedEndPointAnalyzers()) {
        		Frame scoringFrame = userDefinedEndPointAnalyzer.getScoringFrame(trace);
        		if (scoringFrame == null) {
        			continue;
        		}
        
        		int scoringDepth = FrameUtil.getDepth(scoringFrame);
        		EndPointAnalysis curAna=userDefinedEndPointAnalyzer.locateEndPoint(scoringFrame,scoringDepth); 
        		highestScore = curAna;
        		epSourceOperation = curAna.getSourceOperation();
        		break;
        	}
        }
        
        // Children run only when no user-defined analyzer matched.
        if (highestScore == null) {
	        for (EndPointAnalyzer ana : children) {
	            Frame scoringFrame = ana.getScoringFrame(trace);
	            if (scoringFrame == null) {
	                if (debugLog)
	                    log.debug("locateEndPoint(" + trace + ")[" + ana.getClass().getSimpleName() + "] no result");
	                continue;
	            }
	
	            String scoringLabel = scoringFrame.getOperation().getLabel();
	            if (debugLog)
	                log.debug("locateEndPoint(" + trace + ")[" + ana.getClass().getSimpleName() + "]: " + scoringLabel);
	
	            int scoringDepth = FrameUtil.getDepth(scoringFrame);
	            // The first child with a scoring frame is accepted without computing its score.
	            // Later children pay for getScore and are skipped unless they beat the held result
	            // strictly. Example: with scores 5, 5, 7 in list order, the first child is kept
	            // past the second, then replaced by the third.
	            if (highestScore != null) {
	                int score = ana.getScore(scoringFrame, scoringDepth);
	                if (score <= highestScore.getScore()) {
	                    if (traceLog) {
	                        log.trace("locateEndPoint(" + trace + ")[" + ana.getClass().getSimpleName() + "]"
	                                + " skip " + scoringLabel
	                                + " - highest still " + highestScore);
	                    }
	                    continue;
	                }
	            }
	
	            // A child may still return null here; it is then passed over and the current
	            // result stays.
	            EndPointAnalysis ep = ana.locateEndPoint(scoringFrame, scoringDepth);
	            if (ep == null) {
	                log.warn("locateEndPoint(" + trace + ")[" + ana.getClass().getSimpleName() + "]"
	                            + " no endpoint created though scoring frame available: " + scoringLabel);
	                continue;
	            }
	
	            if (traceLog) {
	                if (highestScore == null) {
	                    log.trace("locateEndPoint(" + trace + ")[" + ana.getClass().getSimpleName() + "] 1st high score: " + ep);
	                } else {
	                	log.trace("locateEndPoint(" + trace + ")[" + ana.getClass().getSimpleName() + "]"
	                            + " replace " + highestScore + " with " + ep);            	
	                }
	            }
	
	            highestScore = ep;
	            // Tracked alongside the result so the final flag goes only on the winner's source
	            // operation, not on any replaced one.
	            epSourceOperation = ep.getSourceOperation();
	        }
        }
        if (debugLog) {
            if (highestScore == null) {
                log.debug("locateEndPoint(" + trace + ") no endpoint found");
            } else {
                log.debug("locateEndPoint(" + trace + "): " + highestScore);
            }
        }

        // Marking happens once, after selection, so only the winning operation gets epSource set
        // to true. With no result nothing is touched.
        if (epSourceOperation != null) {
            if (debugLog)
                log.debug("locateEndPoint(" + trace + ")[" + highestScore + "] operation: " + epSourceOperation.getLabel());
            epSourceOperation.put("epSource", true);
        }

        return highestScore;
    }
    
    /**
     * Not applicable - throws UnsupportedOperationException
     */
	@Override
	public Frame getScoringFrame(Trace trace) {
		// The composite only works on whole traces through locateEndPoint(Trace); each frame-level
		// call here is refused.
		throw new UnsupportedOperationException("getScoringFrame(" + trace + ") N/A");
	}
	
    /**
     * Not applicable - throws UnsupportedOperationException
     */
	@Override
	public EndPointAnalysis locateEndPoint(Frame frame, int depth) {
		throw new UnsupportedOperationException("locateEndPoint(" + frame + ")[" + depth + "] N/A");
	}
	
    /**
     * Not applicable - throws UnsupportedOperationException
     */
	@Override
	public int getScore(Frame frame, int depth) {
		throw new UnsupportedOperationException("getScore(" + frame + ")[" + depth + "] N/A");
	}

	@Override
    public List<OperationType> getOperationTypes() {
        // Returns the same unmodifiable list on every call; toString below prints this list.
        return operationTypes;
    }

    @Override
    public String toString() {
        return String.valueOf(getOperationTypes());
    }
}
