/*
 * Turns one trace into a TraceAnalysis in a fixed order: it corrects the application name through
 * the metadata cache, attaches a trace source, settles the end point, and then gathers external
 * resources, errors and the server resource before it computes tags. The end point must come
 * first, because external resources are looked up by its name and tags read the end point resource
 * built from it. Errors must be found before tags, which take a has-errors flag. A trace that also
 * implements a carrier interface can supply a ready end point, server name, errors or tags, and
 * each of those steps then skips its own analysis.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.intercept.application.ApplicationMetadataCache;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysisCarrier;
import com.velrerix.insight.intercept.endpoint.EndPointAnalyzer;
import com.velrerix.insight.intercept.endpoint.EndPointAnalyzersRegistry;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.server.ServerNameCarrier;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceErrorAnalyzer;
import com.velrerix.insight.intercept.trace.TraceErrorsCarrier;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.resource.EndPointAwareResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagAnalyzer;
import com.velrerix.insight.trace.tag.TraceTagRuleContext;
import com.velrerix.insight.trace.tag.TraceTagsCarrier;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * This class is responsible to resolve a {@link Trace} into various attributes
 * such as end point, application server resource, external resources, etc.
 * It also associates {@link TraceError}s with the trace if errors are found.
 * The service may be initialized with any and/or all of the analyzers for
 * the various resources it resolves:
 * <UL>
 * 		<LI>EndPointAnalyzer</LI>
 * 		<LI>TraceErrorAnalyzer</LI>
 * 		<LI>TraceTagAnalyzer</LI>
 * </UL>
 */
public class TraceAnalysisService implements InitializingBean {
    private final Log logger = LogFactory.getLog(getClass());
    /**
     * May be null after construction; locateEndPoint then builds it once from the registry and
     * keeps it for later traces, and volatile makes that assignment visible to other threads.
     */
    private volatile EndPointAnalyzer endPointAnalyzer;
    private final TraceErrorAnalyzer  errorAnalyzer;
    private final TraceTagAnalyzer    tagAnalyzer;
    private final ApplicationMetadataCache  applicationMetadata; 
    private final TopographyAnalysisService topographyAnalysisService;
    private final TraceSourceAnalysisService sourceAnalysisService;
    /**
     * Not final because setServerResolver can replace it; afterPropertiesSet rejects a null value.
     */
    private ServerResourceResolver serverResolver;

    /**
     * No end point analyzer and no source service: the analyzer is built lazily on first need, and
     * analyze sets a null trace source on every trace.
     */
    public TraceAnalysisService (ServerResource server,
                                 TraceErrorAnalyzer traceErrorAnalyzer,
                                 TraceTagAnalyzer traceTagAnalyzer,
                                 TopographyAnalysisService topoAnalysisService) {
        this (server, null, traceErrorAnalyzer, traceTagAnalyzer, topoAnalysisService, null);
    }

    /**
     * The end point analyzer is left null, so locateEndPoint builds one from the registry the
     * first time a trace carries no end point.
     */
    public TraceAnalysisService (ServerResource server,
                                 TraceErrorAnalyzer traceErrorAnalyzer,
                                 TraceTagAnalyzer traceTagAnalyzer,
                                 TopographyAnalysisService topoAnalysisService,
                                 TraceSourceAnalysisService traceSourceAnalysisService) {
        this (server, null, traceErrorAnalyzer, traceTagAnalyzer, topoAnalysisService, traceSourceAnalysisService);
    }

    public TraceAnalysisService (ServerResource server,
            EndPointAnalyzer endpointAnalyzer,
            TraceErrorAnalyzer traceErrorAnalyzer,
            TraceTagAnalyzer traceTagAnalyzer,
            TopographyAnalysisService topoAnalysisService) {
        this(server, endpointAnalyzer, traceErrorAnalyzer, traceTagAnalyzer, topoAnalysisService, null);
    }


    /**
     * The supplied server is wrapped in a new resolver, and the application metadata comes from
     * the shared cache instance rather than a parameter.
     */
    public TraceAnalysisService (ServerResource server,
                                 EndPointAnalyzer endpointAnalyzer,
                                 TraceErrorAnalyzer traceErrorAnalyzer,
                                 TraceTagAnalyzer traceTagAnalyzer,
                                 TopographyAnalysisService topoAnalysisService,
                                 TraceSourceAnalysisService traceSourceAnalysisService) {
        serverResolver = new ServerResourceResolver(server);
        errorAnalyzer = traceErrorAnalyzer;
        tagAnalyzer = traceTagAnalyzer;
        topographyAnalysisService = topoAnalysisService;
        endPointAnalyzer = endpointAnalyzer;
        applicationMetadata = ApplicationMetadataCache.getInstance();
        sourceAnalysisService = traceSourceAnalysisService;
    }
        
    /**
     * Must be called before afterPropertiesSet if the replacement is to be the one registered as
     * default.
     */
    void setServerResolver(ServerResourceResolver resolver) {
    	serverResolver = resolver;
    }
    
    @Override
    public void afterPropertiesSet () throws Exception {
    	// Assert.state throws IllegalStateException, which stops initialization when a null
    	// resolver was set.
    	Assert.state(serverResolver != null, "No server resolver");
    	// Registers this service's resolver through the static setter, so it happens at
    	// initialization and not at construction.
    	ServerResourceResolver.setDefaultResolver(serverResolver);
    }
    
    public TraceErrorAnalyzer getTraceErrorAnalyzer () {
    	return errorAnalyzer;
    }
    
    /**
     * Analyzes a {@link Trace} and returns an appropriate {@link TraceAnalysis}
     * object populated based on the analyzers that are available
     *
     * @param traceAccess The {@link TraceInterface} for the trace to be analyzed
     * @return resulting {@link TraceAnalysis}
     */
    public TraceAnalysis analyze (TraceInterface traceAccess) {
    	Trace trace = traceAccess.asTrace();
        ApplicationName  trcName = traceAccess.getAppName();
        ApplicationName  appName = applicationMetadata.getApplicationName(trcName);
        TraceSource traceSource = (null == sourceAnalysisService) ? null : sourceAnalysisService.locateTraceSource(traceAccess);
        trace.setTraceSource(traceSource);
        // The trace is changed only when the cache maps the traced name to a different one, for
        // example a raw name mapped to its configured display name.
        if (!ObjectUtil.typedEquals(trcName, appName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("analyze(" + trace + ") modified application " + trcName + " => " + appName);
            }
            trace.setAppName(appName);
        }

        EndPointAnalysis endPointAnalysis = locateEndPoint(traceAccess);
    	Collection<Resource> extResources = collectExternalResources(traceAccess, endPointAnalysis);
		List<TraceError> errors = locateErrors(traceAccess);
		// A server name carried alongside the trace takes precedence over the one recorded in the
		// trace itself.
		ServerName serverName = traceAccess instanceof ServerNameCarrier
				? ((ServerNameCarrier) traceAccess).getServer() : trace.getServer();
		ServerResource server = serverResolver.resolve(serverName);

		TraceAnalysis res = new TraceAnalysis(trace, server, endPointAnalysis, extResources, errors, null);
		// Tags are computed after the TraceAnalysis exists because the end point resource is read
		// back from it; the cast expects that resource to be an EndPointAwareResource, and
		// hasErrors is true when at least one error was found.
		Set<TraceTag> tags = locateTags(traceAccess,
				(EndPointAwareResource) res.getResource(ResourceType.APPLICATION_SERVER_END_POINT),
				ListUtil.size(errors) > 0);
		res.addTags(tags);

		return res;
    }
    
    /**
     * A carrier that reports no tag analysis needed returns its own tags as they are, with no
     * logging; otherwise a rule context is built from the trace, the end point and the error flag.
     */
    public Set<TraceTag> locateTags(TraceInterface traceAccess,
    	    						EndPointAwareResource endpoint,
    	    						boolean hasErrors) {
		if (traceAccess instanceof TraceTagsCarrier) {
			TraceTagsCarrier tagsCarrier = (TraceTagsCarrier) traceAccess;
			if (!tagsCarrier.isTraceTagsAnalysisRequired()) {
				return tagsCarrier.getTags();
			}
		}

		return locateTags(new TraceTagRuleContext(traceAccess.asTrace(), endpoint, hasErrors));
    }

    /**
     * Delegates to the tag analyzer, which must not be null, and only logs the result when trace
     * logging is on.
     */
    public Set<TraceTag> locateTags(TraceTagRuleContext context) {
		Set<TraceTag> tags = tagAnalyzer.locateTags(context);
		if (logger.isTraceEnabled()) {
			Trace trace = context.getTrace();
			if (ListUtil.size(tags) > 0) {
				for (TraceTag tag : tags) {
					logger.trace("locatTags(" + trace + "): " + tag);
				}
			} else {
				logger.trace("locatTags(" + trace + ") no tags");
			}
		}

		return tags;
    }

    
    /**
     * Same short-circuit as locateTags: carried errors are returned untouched when the carrier
     * says no analysis is required; otherwise the error analyzer inspects the trace, with the
     * count logged at debug level and each error at trace level.
     */
    public List<TraceError> locateErrors (TraceInterface traceAccess) {
		if (traceAccess instanceof TraceErrorsCarrier) {
			TraceErrorsCarrier carrier = (TraceErrorsCarrier) traceAccess;
			if (!carrier.isTraceErrorAnalysisRequired()) {
				return carrier.getErrors();
			}
		}

		Trace trace = traceAccess.asTrace();
    	List<TraceError> errors = errorAnalyzer.locateErrors(trace);
        if (ListUtil.size(errors) > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("locateErrors(" + trace + ") found " + errors.size() + " errors");
            }
            if (logger.isTraceEnabled()) {
                for (TraceError error : errors) {
                    logger.trace("locateErrors(" + trace + "): " + error);
                }
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("locateErrors(" + trace + ") no errors");
            }
        }
        
        return errors;
    }
    
	/**
	 * Takes only the end point name from the analysis, so the analysis passed in must not be null.
	 */
	public Collection<Resource> collectExternalResources(TraceInterface traceAccess, EndPointAnalysis endPointAnalysis) {
		return collectExternalResources(traceAccess, endPointAnalysis.getEndPointName());
	}

    /**
     * The topography service works out the external resources from the end point name and the
     * trace; the result is returned as is and only logged.
     */
    public Collection<Resource> collectExternalResources(TraceInterface traceAccess, EndPointName endpointName) {
        Collection<Resource> resources = topographyAnalysisService.externalResources(endpointName, traceAccess);
        if (logger.isTraceEnabled()) {
            Trace trace = traceAccess.asTrace();
            if (ListUtil.size(resources) > 0) {
                for (Resource r : resources) {
                    logger.trace("collectExternalResources(" + trace + ")[" + endpointName + "]: " + r);
                }
            } else {
                logger.trace("collectExternalResources(" + trace + ")[" + endpointName + "] no resources");
            }
        }
        return resources;
    }

    /**
     * The carried analysis wins over the one stored in the trace. For example, carrier null and
     * trace A returns A with no write; carrier B and trace A writes B into the trace and returns
     * B; neither present runs the analyzer and stores its result.
     */
    public EndPointAnalysis locateEndPoint(TraceInterface traceAccess) {
        Trace               trace=traceAccess.asTrace();
        EndPointAnalysis    traceAnalysis=trace.getEndpoint();
        // For a trace that is not a carrier, both values are the same object, so a trace that
        // already has an end point takes the else branch and is not rewritten.
        EndPointAnalysis    endPointAnalysis=(traceAccess instanceof EndPointAnalysisCarrier) ? ((EndPointAnalysisCarrier) traceAccess).getEndpoint() : traceAnalysis;
        if (null == endPointAnalysis) {
            if (null != traceAnalysis) {
                if (logger.isTraceEnabled()) {
                    logger.trace("locateEndPoint(" + trace + ") using trace analysis result: " + traceAnalysis);
                }
                return traceAnalysis;
            }

            // no analyzer was supplied - build one lazily from the registry
            if (null == endPointAnalyzer) {
	            EndPointAnalyzersRegistry registry=EndPointAnalyzersRegistry.getInstance();
	            // The combined analyzer is built from the registry's analyzers, and this field
	            // then reuses it for later traces.
	            endPointAnalyzer = new HighestScoreEndPointAnalyzer(registry.getEndPointAnalyzers());
            }
            
            endPointAnalysis = endPointAnalyzer.locateEndPoint(trace);
            if (logger.isTraceEnabled()) {
                logger.trace("locateEndPoint(" + trace + ") set analysis result: " + endPointAnalysis);
            }
            // Stored on the trace so that a later call finds it as traceAnalysis and returns it
            // without analyzing again.
            trace.setEndpoint(endPointAnalysis);
            return endPointAnalysis;
        } else {
            // traceAnalysis is checked for null first because a carried result can exist while the
            // trace has none, and in that case the trace is updated.
            if ((null != traceAnalysis) && endPointAnalysis.equals(traceAnalysis)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("locateEndPoint(" + trace + ") using carried analysis result: " + endPointAnalysis);
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("locateEndPoint(" + trace + ") replace trace analysis result" + ": " + traceAnalysis + " => " + endPointAnalysis);
                }
                trace.setEndpoint(endPointAnalysis);
            }
            return endPointAnalysis;
        }
    }
}
