/*
 * Turns one trace into a collection of external-resource records tied to the trace's endpoint,
 * application and server. Descriptors come from one of two places: a carrier that reports its
 * descriptors as already resolved, or each configured analyzer run over the trace in turn. Each
 * batch goes through processExternalResources, which walks descriptors and their children level by
 * level. It builds one resource per descriptor and merges frames into any equal resource already
 * in the shared map. While each resource is built, its key is written onto the descriptor frame's
 * operation. Whether any merge happened decides which side of the map externalResources returns.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.topology.ExternalResourceAnalyzer;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptorsCarrier;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Service for analyzing an incoming trace as per the configured set of 
 * {@link ExternalResourceAnalyzer}(s)
 */
@InsightComponent
public class TopographyAnalysisService {
	/**
	 * A {@link Character} used as a delimiter when formatting 
	 * an external resource description - see {@link #formatResourceName(ExternalResourceDescriptor)}
	 */
    private static final char NAME_DELIMITER = '|';
    /**
     * Stays null when the default constructor is used and no analyzers are injected;
     * externalResources then returns an empty set.
     */
    private Collection<? extends ExternalResourceAnalyzer> analyzers;
    private final Log logger=LogFactory.getLog(getClass());
    public TopographyAnalysisService() {
    	    
    }
    
    /**
     * Package-private constructor that takes the analyzers directly instead of through injection.
     */
    TopographyAnalysisService(Collection<? extends ExternalResourceAnalyzer> extResourceAnalyzers)
    {
        analyzers = extResourceAnalyzers;
    }

    /**
     * Because injection is optional, a context without analyzers leaves the field null rather than
     * failing startup.
     */
    @Autowired(required = false)
    public void setExternalResourceAnalyzers(
            Collection<? extends ExternalResourceAnalyzer> extResourceAnalyzers) {
        analyzers = extResourceAnalyzers;
    }

    /**
     * Analyzes the trace for external resources access using the configured 
     * {@link ExternalResourceAnalyzer}(s)
     * @param endpointName The {@link EndPointName} with which the 
     * external resource(s) is/are used
     * @param traceAccess The {@link TraceInterface} supplying access to
     * the underlying {@link Trace} being analyzed
     * @return A {@link Set} of {@link EndpointApplicationServerExternalResource}(s) 
     * ({@link Set} will be empty if no analyzers configured or no external resources
     * found)
     */
    public Collection<Resource> externalResources(EndPointName endpointName,
            final TraceInterface traceAccess) {
        if (CollectionUtils.isEmpty(analyzers)) {
            return Collections.emptySet();
        }

        // At the first put, the key and the value are the same object. A later put of an equal
        // resource keeps the first key but replaces the value with the new instance, which has
        // absorbed the earlier frames.
        final Map<Resource, EndpointApplicationServerExternalResource> resources =
                new HashMap<Resource, EndpointApplicationServerExternalResource>();
        // Set once any descriptor, from any batch, maps to a resource already present.
        boolean multipleFrames=false;
        Trace trace = traceAccess.asTrace();
        boolean invokeAnalyzers = true;
		if ((traceAccess instanceof ExternalResourceDescriptorsCarrier)) {
			final ExternalResourceDescriptorsCarrier carrier =
					(ExternalResourceDescriptorsCarrier) traceAccess;
			// A carrier whose descriptors need no further analysis is used as is, and the
			// analyzers are skipped entirely. Otherwise execution falls through to the analyzers.
			if (!carrier.isExternalResourcesAnalysisRequired()) {	// carried external descriptors are fully resolved
				final Collection<? extends ExternalResourceDescriptor> externalRes=carrier.getExternalResources();
				final boolean hasFrames=processExternalResources(trace,endpointName, resources, externalRes);
				if (hasFrames) {
					multipleFrames=true;
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug("externalResources(" + trace + ")[" + endpointName + "] using " + ListUtil.size(externalRes) + " carrier descriptors");
				}
				if (logger.isTraceEnabled()) {
					if (ListUtil.size(externalRes) > 0) {
						for (final ExternalResourceDescriptor extRes : externalRes) {
							logger.trace("externalResources(" + trace + ")[" + endpointName + "] using carried descriptor: " + extRes);
						}
					}
				}
				
				invokeAnalyzers = false;				
			}   // else, no carried resources (or need to determine their parenthood)
		}

        // Every analyzer writes into the same map, so equal resources reported by different
        // analyzers also merge their frames.
        if (invokeAnalyzers) {
            for (final ExternalResourceAnalyzer exAnal : analyzers) {
                final Collection<? extends ExternalResourceDescriptor> externalRes=
                		exAnal.locateExternalResourceName(trace);
                if (logger.isDebugEnabled()) {
					logger.debug("externalResources(" + trace + ")[" + endpointName + "][" + exAnal.getClass().getSimpleName() + "] process " + ListUtil.size(externalRes) + " descriptors");
                }
                if (logger.isTraceEnabled()) {
                	if (ListUtil.size(externalRes) > 0) {
						for (final ExternalResourceDescriptor extRes : externalRes) {
							logger.trace("externalResources(" + trace + ")[" + endpointName + "][" + exAnal.getClass().getSimpleName() + "] using analyzed descriptor: " + extRes);
						}
                	}
				}
                final boolean hasFrames=processExternalResources(trace,endpointName, resources, externalRes);
				if (hasFrames) {
					multipleFrames=true;
				}
            }
        }

        // Empty for null or no resources, so callers never receive the map's own empty views.
        if (MapUtil.size(resources) <= 0) {
            return Collections.emptySet();
        } else if (multipleFrames) {
            return new HashSet<Resource>(resources.values());
        } else {
            // Returns the map's live key-set view, not a copy. When nothing merged, keys and
            // values are the same objects.
            return resources.keySet(); // if no frames had cumulative resources
        }
    }
    
    /**
     * Returns true if any descriptor produced a resource equal to one already in the map. Each
     * pass handles one level and gathers every child for the next pass. For example, a root with
     * two children, one of which has a child, takes three passes.
     */
    private boolean processExternalResources(final Trace trace, final EndPointName endpointName,
            final Map<Resource, EndpointApplicationServerExternalResource> resources,
            final Collection<? extends ExternalResourceDescriptor> extresList) {
        // A null or empty list leaves the map untouched and reports no merge.
        if (ListUtil.size(extresList) <= 0) {
            return false;
        }

        final ApplicationName appName = trace.getAppName();
        final ServerName srvName = trace.getServer();
        boolean multipleFrames = false;
        Collection<? extends ExternalResourceDescriptor> externalRes = extresList;
		do {
        	Collection<ExternalResourceDescriptor> newDescs = null;	// children to process in the next pass
        	
            for (final ExternalResourceDescriptor externalResourceDesc : externalRes) {
                final EndpointApplicationServerExternalResource externalResource =
                    createExternalResource(trace, appName, srvName, endpointName, externalResourceDesc);
                final EndpointApplicationServerExternalResource prev =
                        resources.put(externalResource, externalResource);
                // The earlier value already holds frames merged from its own predecessors. So with
                // three equal descriptors, the third resource ends up with all three frames.
                if (prev != null) { // take care of frames cumulation
                    multipleFrames = true;
                    externalResource.addExternalFrames(prev.getExternalFrames());
                }
                
                final Collection<? extends ExternalResourceDescriptor> children=externalResourceDesc.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                	continue;
                }
                // The next-level list is created only when some descriptor actually has children.
                if (newDescs == null) {
                	newDescs = new LinkedList<ExternalResourceDescriptor>(children);
                }
                else {
                	newDescs.addAll(children);
                }
            }
            
            // If no descriptor in this pass had children, this stays null and the loop ends.
            externalRes = newDescs;	// if not null then do another pass every time
        } while (ListUtil.size(externalRes) > 0);

        return multipleFrames;
    }

    /**
     * Builds the resource for one descriptor and records its key on the descriptor's frame as a
     * side effect. The descriptor's frame must therefore be non-null.
     */
    private EndpointApplicationServerExternalResource createExternalResource(final Trace trace,
            final ApplicationName appName, final ServerName srvName, final EndPointName endpointName,
            final ExternalResourceDescriptor externalResourceDesc) {
        final String name = externalResourceDesc.getName();
        final String host = externalResourceDesc.getHost();
        int port = externalResourceDesc.getPort();
        // A port only counts together with a host. An empty host with port 8080, or a host with
        // port 0, both become -1, so such descriptors yield the same name.
        if (StringUtil.isEmpty(host) || (port <= 0)) {
            port = -1; // canonize host/port
        }

        final String type = externalResourceDesc.getType();
        final String vendor = externalResourceDesc.getVendor();
        final String label = externalResourceDesc.getLabel();
        final String color = externalResourceDesc.getColor();
        final boolean isIncoming = externalResourceDesc.isIncoming();
        final boolean isParent = externalResourceDesc.isParent();
		// Uses the canonized port, unlike the descriptor overload of formatResourceName, which
		// passes the raw port.
		ExternalResourceName extName = formatResourceName(type, host, port, name);
        final Frame frame = externalResourceDesc.getFrame();
        final TraceSource traceSource=trace.getTraceSource();
        // The destination key combines the descriptor's destination application, server and
        // endpoint with the trace's source.
        final ResourceKey destination =
				EndpointApplicationServerExternalResource.makeDestinationKey(
    		externalResourceDesc.getDestinationApplicationName(),
    		externalResourceDesc.getDestinationServerName(),
    		externalResourceDesc.getDestinationEndpointName(), traceSource);
        ExternalResourceName parentResourceName = null;
        ExternalResourceDescriptor parentDescriptor = externalResourceDesc.getParentDescriptor();
        // The parent name takes the parent's type and name but this descriptor's host and
        // canonized port.
        if (parentDescriptor != null) {
        	parentResourceName = formatResourceName(parentDescriptor.getType(), host, port, parentDescriptor.getName());
        }
        final EndpointApplicationServerExternalResource extres =
                new EndpointApplicationServerExternalResource(endpointName, appName,
        				srvName, extName, type, vendor, label, host, port, color, isIncoming, destination, parentResourceName,
        				isParent, frame, traceSource);
        storeResourceKey(trace, frame, isParent, extres.getKey());

        return extres;
    }
    
    /**
     * Returns null for a null descriptor. Otherwise it formats with the descriptor's raw port,
     * which skips the -1 canonization done in createExternalResource.
     */
    static final ExternalResourceName formatResourceName ( final ExternalResourceDescriptor desc )
	{
    	if ( desc == null ) {
			return null;
		}
    	return formatResourceName( desc.getType(), desc.getHost(), desc.getPort(), desc.getName() );
	}
    
    static final ExternalResourceName formatResourceName (final String type, final String host, final int port, final String name)
	{
    	// A null name is passed straight to valueOf, without building the delimited form.
    	if (name == null) {
    		return ExternalResourceName.valueOf(name);
    	}

		// The capacity is only an estimate, with 5 characters allowed for the port. Longer ports
		// or a "null" type simply grow the builder.
		final StringBuilder nameBuilder=
				new StringBuilder((StringUtil.getSafeLength(type) + 1)
						+ (StringUtil.getSafeLength(host) + 1)
										+ 5 /* port */
											+ StringUtil.getSafeLength(name));
		
		// Produces type|host|port|name. For type "db", host "h1", port 5432 and name "orders", the
		// result is "db|h1|5432|orders". With an empty host and port -1 it becomes
		// "db||-1|orders". A null type is appended as the text "null".
		nameBuilder.append(type).append(NAME_DELIMITER)
					.append(StringUtil.isEmpty(host) ? "" : host)
								.append(NAME_DELIMITER)
										.append(port).append(NAME_DELIMITER)
													.append(name);
		return ExternalResourceName.valueOf(nameBuilder.toString());
	}

    /**
     * The first key stored under a given name wins. A later equal key is a no-op, and a different
     * key is only logged as an error and never overwrites the stored value.
     */
    private void storeResourceKey(final Trace trace, final Frame frame, final boolean isParent,
    		final ResourceKey extKey) {
    	// Parent descriptors and ordinary ones are recorded under separate operation keys, so one
    	// frame can hold one of each.
    	final String keyName = isParent ? "ParentKey" : "ResourceKey";
        final Operation op = frame.getOperation();
        final String extResKey = extKey.getKey();
        final String extResLbl = (String) op.get(keyName, String.class);
        if (StringUtil.isEmpty(extResLbl)) {
        	if(logger.isTraceEnabled()){
        			logger.trace("externalResources(" + keyName + ")[" + trace + "]: " + extKey);
        	}	
        	op.put(keyName, extResKey);
        } else if (!extResLbl.equals(extResKey)) {
            logger.error("externalResources(" + keyName + ")[" + trace + "]" + " multiple values: " + extKey + " / " + extResLbl);
        }
    }
}
