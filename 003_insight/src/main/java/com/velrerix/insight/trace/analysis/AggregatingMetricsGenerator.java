/*
 * Turns a trace into metric update commands by routing it through metrics generators that are
 * sorted once at construction. External-resource generators are grouped by operation type, the
 * rest are kept as generic generators, and external ones that also produce endpoint metrics are
 * collected in a separate set. If the trace already carries collected points and needs no
 * analysis, those points are converted directly. Otherwise, external frames from the analysis are
 * grouped by operation type and passed to the matching external generators, followed by the
 * generic and endpoint generators. The command list is threaded through every step, created only
 * when the first command appears, and may grow the shared generator map with default generators.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.intercept.metrics.AbstractExternalResourceMetricsGenerator;
import com.velrerix.insight.intercept.metrics.CollectedMetricDataPoint;
import com.velrerix.insight.intercept.metrics.CollectedResourceMetricPoints;
import com.velrerix.insight.intercept.metrics.CollectedResourceMetricPointsCarrier;
import com.velrerix.insight.intercept.metrics.ExternalResourceMetricsGenerator;
import com.velrerix.insight.intercept.metrics.MetricsBag;
import com.velrerix.insight.intercept.metrics.MetricsGenerator;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.CounterMetricValueBuilder;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.GaugeMetricValueBuilder;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.metric.MetricValueBuilder;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricDistributionCommand;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AggregatingMetricsGenerator {
	private final Log logger=LogFactory.getLog(getClass());
	/**
	 * Delegates that are not external-resource generators; each call runs them once over the whole
	 * trace with the endpoint key.
	 */
	private final List<MetricsGenerator> genericGenerators;
    /**
     * Compared by operation type name; each list keeps delegate order.
     * getExternalResourceMetricsGenerators can add default entries to it after construction.
     */
    private final Map<OperationType , List<ExternalResourceMetricsGenerator>> externalMetricsGenerators;
    /**
     * External generators whose isGeneratingEndpointMetrics was true at construction. Being a set,
     * it holds each instance once, but it does not keep delegate order.
     */
    private final Set<ExternalResourceMetricsGenerator>    extresEndpointMetricsGenerators;
    
    public AggregatingMetricsGenerator(Collection<? extends MetricsGenerator> delegates) {
	    // With no delegates, everything is empty, but the map is still a mutable TreeMap because
	    // default generators may be added to it later.
	    if (ListUtil.size(delegates) <= 0) {
    		logger.info("No generic metrics generators");

	    	genericGenerators = Collections.emptyList();
	    	externalMetricsGenerators = new TreeMap<OperationType,List<ExternalResourceMetricsGenerator>>(OperationType.BY_NAME_COMPARATOR);
	    	extresEndpointMetricsGenerators = Collections.emptySet();
    		return;
	    }

	    genericGenerators = new ArrayList<MetricsGenerator>(delegates.size());
	    externalMetricsGenerators = new TreeMap<OperationType,List<ExternalResourceMetricsGenerator>>(OperationType.BY_NAME_COMPARATOR);
	    for (MetricsGenerator generator : delegates) {
	    	OperationType opType=generator.getOperationType();
	    	// Every delegate must declare a real operation type, so one bad generator makes the
	    	// whole construction fail.
	    	if ((opType == null) || OperationType.UNKNOWN.equals(opType)) {
	    		throw new IllegalStateException("Bad operation type (" + opType + ") specified for " + generator.getClass().getSimpleName());
	    	}
	    	
	    	if (generator instanceof ExternalResourceMetricsGenerator) {
		        // Generators that share an operation type go into one list; for example, two
		        // generators of the same type produce a single entry holding both.
		        List<ExternalResourceMetricsGenerator> opGens=externalMetricsGenerators.get(opType);
		        if (opGens == null) {
		        	externalMetricsGenerators.put(opType, opGens = new ArrayList<ExternalResourceMetricsGenerator>());
		        }
		        
		        opGens.add((ExternalResourceMetricsGenerator) generator);
		        if (logger.isDebugEnabled()) {
		            logger.debug("<init>(" + opType + ") external: " + generator.getClass().getSimpleName());
		        }
	    	} else {
	    	    genericGenerators.add(generator);
	            if (logger.isDebugEnabled()) {
	                logger.debug("<init>(" + opType + ") generic: " + generator.getClass().getSimpleName());
	            }
	    	}
	    }
	
        // This counts operation types (map entries), not generators: three generators under two
        // types give 2. It is used only for the emptiness test and the capacity hint.
        final int numExternalGenerators=MapUtil.size(externalMetricsGenerators);
	    extresEndpointMetricsGenerators = (numExternalGenerators <= 0) ? Collections.<ExternalResourceMetricsGenerator>emptySet() : new HashSet<ExternalResourceMetricsGenerator>(numExternalGenerators);

	    if (numExternalGenerators > 0) {
		    for (Map.Entry<OperationType,? extends Collection<? extends ExternalResourceMetricsGenerator>> ee : externalMetricsGenerators.entrySet()) {
		    	OperationType    opType=ee.getKey();
		    	Collection<? extends ExternalResourceMetricsGenerator> gensList=ee.getValue();
		    	for (ExternalResourceMetricsGenerator gen : gensList) {
		    	    // add is only called for endpoint generators, and it returns false for an
		    	    // instance already present, so each generator is logged once.
		    	    boolean  added=(gen.isGeneratingEndpointMetrics()) && extresEndpointMetricsGenerators.add(gen);
		    	    if (added && logger.isDebugEnabled()) {
		    	        logger.debug("<init>(" + opType + ") externals+endpoint: " + gen.getClass().getSimpleName());
		    	    }
		    	}
		    }
	    }
    }
    
    /**
     * Generate metrics commands
     * @param traceAccess the accessed trace
     * @param analysis the trace analysis
     * @return the generated commands
     */
    public List<Command> generateCommands(TraceInterface traceAccess, TraceAnalysis analysis) {
	    if (traceAccess instanceof CollectedResourceMetricPointsCarrier) {
        	CollectedResourceMetricPointsCarrier metricsCarrier=(CollectedResourceMetricPointsCarrier) traceAccess;
        	// A carrier that needs no analysis has its collected points converted as they are, and
        	// the analysis is never consulted.
        	if (!metricsCarrier.isMetricsAnalysisRequired()) {
        		return generateCommands(traceAccess, metricsCarrier.getMetrics());
        	}
        }

        Resource   endPoint=analysis.getEndPoint();
        // The trace, endpoint key and external resources all come from the analysis on this path.
        return generateCommands(analysis.getTrace(), endPoint.getKey(), analysis.getExternalResources());
    }
    
    /*package*/ List<Command> generateCommands(Trace trace, ResourceKey endpointKey, Collection<? extends Resource> externalResources) {
        Map<OperationType,? extends Collection<Frame>>   externalFrames=locateExternalFrames(externalResources);
    	// The starting list is null and stays null until some generator yields a command.
    	List<Command>   commands=generateExternalResourceMetrics(null, trace, endpointKey, externalFrames);
        
        // The UNKNOWN key marks an external resource with no frames, or a frame of unknown type.
        // It makes each other operation type in the map also run its generators over the whole
        // trace.
        if (externalFrames.containsKey(OperationType.UNKNOWN)) {
        	if (logger.isDebugEnabled()) {
                logger.debug("generateCommands(" + trace + ") generate full metrics with external metrics generators");
        	}
        	commands = generateFullResourceMetrics(commands, trace, endpointKey, externalFrames);
        }

        // The order is fixed: per-frame external metrics, optional full external metrics, then
        // generic metrics, then endpoint metrics. Every step appends to the same list.
        commands = generateFullResourceMetrics(commands, trace, endpointKey, genericGenerators);
        commands = generateExternalResourceEndpointMetrics(commands, trace, endpointKey, extresEndpointMetricsGenerators);
        // The contract returns an empty list rather than null when no step produced a command.
        return (commands == null) ? Collections.<Command>emptyList() : commands;
    }
    
    /* package */ List<MetricsGenerator> getGenericGenerators() {
        // These are read-only views; the map view reflects defaults inserted later by
        // getExternalResourceMetricsGenerators.
        return Collections.unmodifiableList(genericGenerators);
    }

    /* package */ Map<OperationType,List<ExternalResourceMetricsGenerator>> getExternalMetricsGenerators() {
        return Collections.unmodifiableMap(externalMetricsGenerators);
    }

    /* package */ List<Command> generateExternalResourceEndpointMetrics(List<Command> currentCmds, Trace trace, ResourceKey endpointKey, Collection<? extends ExternalResourceMetricsGenerator> gensList) {
    	// With no endpoint generators, the incoming list is returned unchanged, even if it is
    	// null.
    	if (ListUtil.size(gensList) <= 0) {
    		return currentCmds;
    	}

    	List<Command>    commands=currentCmds;
        for (ExternalResourceMetricsGenerator gen: gensList) {
            // Each endpoint generator gets the whole trace and the endpoint key, not the located
            // frames.
            Collection<MetricsBag> mbs = gen.generateEndpointMetrics(trace, endpointKey);

            if (logger.isDebugEnabled()) {
            	logger.debug("generateExternalResourceEndpointMetrics(" + trace + ")[" + endpointKey + "]"
            				+ "(" + gen.getClass().getSimpleName() + "): " + mbs);
            }
            commands = convertBagToCommands(mbs, commands);
        }

        return commands;
    }

    /* package */ List<Command> generateFullResourceMetrics(List<Command> currentCmds, Trace trace, ResourceKey endpointKey, Map<OperationType,? extends Collection<Frame>> externalFrames) {
    	// Here the map is used only for its keys: each non-UNKNOWN type present makes that type's
    	// generators run over the whole trace, and the frames are ignored.
    	if (MapUtil.size(externalFrames) <= 0) {
    		return currentCmds;
    	}
    	
    	List<Command>    commands=currentCmds;
    	for (Map.Entry<OperationType,? extends Collection<Frame>> ee : externalFrames.entrySet()) {
    		OperationType    opType=ee.getKey();
    		// UNKNOWN is skipped because getExternalResourceMetricsGenerators rejects it with an
    		// exception.
    		if (OperationType.UNKNOWN.equals(opType)) {
    			continue;
    		}
    		
    	    // This can insert a default generator for a type that had none registered, so the
    	    // lack-of-generators branch below is reached only if a registered list is empty.
    	    List<? extends MetricsGenerator>   genList=getExternalResourceMetricsGenerators(opType);
    	    if (ListUtil.size(genList) <= 0) {
    	    	if (logger.isDebugEnabled()) {
    	    		logger.debug("generateFullResourceMetrics(" + trace + ")[" + opType + "][" + endpointKey + "] no generators");
    	    	}
    	    	continue;
    	    }

    	    commands = generateFullResourceMetrics(commands, trace, endpointKey, genList);
    	}

    	return commands;
    }
    
    /* package */ List<Command> generateFullResourceMetrics(List<Command> currentCmds, Trace trace, ResourceKey endpointKey, List<? extends MetricsGenerator> genList) {
        if (ListUtil.size(genList) <= 0) {
            return currentCmds;
        }
        
        // Calling the single generator directly gives the same result as the loop below.
        if (genList.size() == 1) {
        	return generateFullResourceMetrics(currentCmds, trace, endpointKey, genList.get(0));
        }
        
        List<Command>   commands=currentCmds;
        for (MetricsGenerator gen : genList) {
        	commands = generateFullResourceMetrics(commands, trace, endpointKey, gen);
        }
        
        return commands;
    }
    
    /* package */ List<Command> generateFullResourceMetrics(List<Command> commands, Trace trace, ResourceKey endpointKey, MetricsGenerator gen) {
    	Collection<MetricsBag> mbs = gen.generateMetrics(trace, endpointKey);
        if (logger.isDebugEnabled()) {
        	logger.debug("generateFullResourceMetrics(" + trace + ")[" + endpointKey + "]"
        				+ "(" + gen.getClass().getSimpleName() + "): " + mbs);
        }
        
        return convertBagToCommands(mbs, commands);
    }

    /* package */ List<Command> generateExternalResourceMetrics(List<Command> currentCmds, Trace trace, ResourceKey endpointKey, Map<OperationType,? extends Collection<Frame>> externalFrames) {
    	if (MapUtil.size(externalFrames) <= 0) {
    		return currentCmds;
    	}
    	
    	List<Command>    commands=currentCmds;
    	for (Map.Entry<OperationType,? extends Collection<Frame>> ee : externalFrames.entrySet()) {
    		OperationType    opType=ee.getKey();
    		if (OperationType.UNKNOWN.equals(opType)) {
    			continue;
    		}
    		
    	    // Same lookup as in the full-metrics path, so a type seen in frames but never
    	    // registered gets a default generator here.
    	    List<ExternalResourceMetricsGenerator>   genList=getExternalResourceMetricsGenerators(opType);
    	    if (ListUtil.size(genList) <= 0) {
    	    	if (logger.isDebugEnabled()) {
    	    		logger.debug("generateExternalResourceMetrics(" + trace + ")[" + opType + "][" + endpointKey + "] no generators");
    	    	}
    	    	continue;
    	    }

    	    Collection<Frame>    frames=ee.getValue();
    	    // Every generator of this type receives the same frame set, which holds only frames of
    	    // that operation type.
    	    if (genList.size() == 1) {
    	    	commands = generateExternalResourceMetrics(commands, trace, endpointKey, frames, genList.get(0));
    	    } else {
    	    	for (ExternalResourceMetricsGenerator gen : genList) {
    	    		commands = generateExternalResourceMetrics(commands, trace, endpointKey, frames, gen);
    	    	}
    	    }
    	}

    	return commands;
    }
    
    /* package */ List<Command> generateExternalResourceMetrics(List<Command> commands, Trace trace, ResourceKey endpointKey, Collection<Frame> frames, ExternalResourceMetricsGenerator gen) {
    	// The generator sees the whole trace and endpoint key, plus the frames of its own
    	// operation type.
    	Collection<MetricsBag> mbs = gen.generateMetrics(trace, endpointKey, frames);
        if (logger.isDebugEnabled()) {
        	logger.debug("generateExternalResourceMetrics(" + trace + ")[" + endpointKey + "]"
        				+ "(" + gen.getClass().getSimpleName() + "): " + mbs);
        }
        
        return convertBagToCommands(mbs, commands);
    }
    
    /* package */ List<ExternalResourceMetricsGenerator>  getExternalResourceMetricsGenerators(OperationType opType) {
    	// Callers must filter out UNKNOWN and null before calling; both loops above skip UNKNOWN
    	// for this reason.
    	if ((opType == null) || OperationType.UNKNOWN.equals(opType)) {
    		throw new IllegalArgumentException("getExternalResourceMetricsGenerators(" + opType + ") bad type");
    	}

    	List<ExternalResourceMetricsGenerator>   genList=null;
    	// The lookup and the insertion both run under the map's lock, so concurrent calls for a
    	// new type store only one default.
    	synchronized(externalMetricsGenerators) {
    		if ((genList=externalMetricsGenerators.get(opType)) != null) {
    			return genList;
    		}
    		
    		// The default is an anonymous subclass bound to the type, stored as an immutable
    		// singleton list and reused by all later calls for that type.
    		genList = Collections.singletonList(new AbstractExternalResourceMetricsGenerator(opType){ /* nothing special to add */});
    		externalMetricsGenerators.put(opType, genList);
    	}
    	
    	// This is logged only when a default was created, because the found path returns early
    	// inside the lock.
    	logger.info("getExternalResourceMetricsGenerators(" + opType + ") created default generator");
    	return genList;
    }

    /* package */  Map<OperationType,Set<Frame>> locateExternalFrames(Collection<? extends Resource> resources) {
		if (ListUtil.size(resources) <= 0) {
			// The shared empty map is immutable; the callers here only read the result.
			return Collections.emptyMap();
		}

		// Sorted by type name, so the per-type generator loops run in name order.
		Map<OperationType,Set<Frame>> externalFrames=new TreeMap<OperationType,Set<Frame>>(OperationType.BY_NAME_COMPARATOR);
		for (Resource r : resources) {
			ResourceType   resType=r.getType();
			// Only application-server external resources are considered; the cast below depends on
			// this type check.
			if (!ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE.equals(resType)) {
				continue;
			}
			
			Collection<? extends Frame> framesList=((EndpointApplicationServerExternalResource) r).getExternalFrames();
			// A resource with no frames adds an empty UNKNOWN set, which requests full-trace
			// metrics for the other types found.
			if (ListUtil.size(framesList) <= 0) {
				// no external frames available - mark that full metrics must be generated
				Set<Frame>	frameSet=getOrCreateFrameSet(externalFrames, OperationType.UNKNOWN);
				if (frameSet == null) {
					logger.warn("locateExternalFrames(" + r + ") failed to indicate full metrics");
				}
				continue;
			}
			
			for (Frame frame : framesList) {
		    	Operation      op=frame.getOperation();
		    	OperationType  opType=op.getType();
				// A frame with an UNKNOWN type is still stored under UNKNOWN. Per-frame generators
				// therefore never see it, but it triggers full metrics.
				if (OperationType.UNKNOWN.equals(opType)) {
					logger.warn("locateExternalFrame(" + r + ") UNKNOWN operation type");
				}

				Set<Frame>	frameSet=getOrCreateFrameSet(externalFrames, opType);
				// The set compares frames by id, so a frame listed by two resources is stored
				// once, and the second attempt is logged as a duplicate.
				boolean		added=frameSet.add(frame);
				if (logger.isDebugEnabled()) {
					if (added) {
						logger.debug("locateExternalFrames(" + r + ")[" + opType + "] added " + op);
					} else {
						logger.debug("locateExternalFrames(" + r + ")[" + opType + "] duplicate " + op);
					}
				}
			}
		}

		return externalFrames;
	}
    
    /* package */ Set<Frame>  getOrCreateFrameSet(Map<OperationType,Set<Frame>> externalFrames, OperationType opType) {
    	Set<Frame>	frameSet=externalFrames.get(opType);
		if (frameSet == null) {
			// A missing type gets an empty set ordered by frame id, so this method never returns
			// null.
			externalFrames.put(opType, frameSet = new TreeSet<Frame>(Frame.BY_ID_COMPARATOR));
		}

		return frameSet;
    }

    /**
     * Convert {@link CollectedResourceMetricPoints} to metric update commands
     * @param traceAccess the accessed trace
     * @param points collected metric points
     * @return the generated commands
     */
    /* package */ List<Command> generateCommands(TraceInterface traceAccess, Collection<CollectedResourceMetricPoints> points) {
        if (ListUtil.size(points) <= 0) {
            return Collections.emptyList();
        }
        
        // Sized to the number of resources, although each resource may yield zero or several
        // commands.
        List<Command> commands=new ArrayList<Command>(points.size());
        for (CollectedResourceMetricPoints metricPoint : points) {
            TimeRange  range=metricPoint.getTimeRange();
            ResourceKey  resKey=metricPoint.getResourceKey();
            Collection<CollectedMetricDataPoint> dataPoints=metricPoint.getDataPoints();
            // Resources without data points are skipped and produce no command.
            if (ListUtil.size(dataPoints) <= 0) {
                continue;
            }

            for (CollectedMetricDataPoint pointValue : dataPoints) {
                DataPoint dp=pointValue.getPointValue();
                // Null point values are dropped instead of producing a command.
                if (dp == null) {
                    continue;
                }
                
                // Each data point becomes its own single-point command, so two points for the same
                // metric key yield two separate commands.
                Command command=createMetricCommand(resKey, range, pointValue.getMetricKey(), pointValue.getPointType(), Collections.singletonList(dp));
                if (command == null) {
                    continue;
                }
                
                commands.add(command);
            }
        }
        return commands;
    }
    
    /**
     * Convert all {@link MetricsBag}s to {@link Command}s and append them
     * to the current commands list
     * @param mbs metrics bags to convert
     * @param currentCmds current commands list - may be {@code null}
     * @return the updated commands list - may be {@code null} if no commands
     */
    @SuppressWarnings("boxing")
	/* package */ List<Command> convertBagToCommands(Collection<MetricsBag> mbs, List<Command> currentCmds) {
    	// A non-null incoming list is appended to in place and returned, so callers must keep
    	// using the returned reference.
    	List<Command>  commands=currentCmds;
        if (ListUtil.size(mbs) <= 0) {
            return commands;
        }

        for (MetricsBag mb : mbs) {
            TimeRange  range=mb.getTimeRange();
            ResourceKey  resKey=mb.getResourceKey();
            // One command per metric key in each bag, typed by the bag's point type for that key.
            for (String key : mb.getMetricKeys()) {
                Command    command=createMetricCommand(resKey, range, key, mb.getMetricType(key), mb.getPoints(key));
                if (command == null) {
                    continue;
                }

                // The list is created only at the first command, which keeps the result null when
                // every bag was empty.
                if (commands == null) {
                    commands = new ArrayList<Command>();
                }

                commands.add(command);
                if (logger.isTraceEnabled()) {
                	logger.trace("convertBagToCommands(" + mb + "): " + command);
                }
            }
        }

        return commands;
    }

    /**
     * Create an appropriate {@link UpdateMetricCommand} or
     * {@link UpdateMetricDistributionCommand} according to the specified
     * metric type
     * @param resKey resource metric key
     * @param range metric time range
     * @param key metric key
     * @param pt metric type 
     * @param points list of data points to aggregate
     * @return the matching command or {@code null} if none created
     */
    /* package */ static Command createMetricCommand(ResourceKey resKey, TimeRange range, String key, MetricsBag.PointType pt, Collection<? extends IDataPoint> points) {
    	// Keys with no points produce null, and every caller skips null results.
    	if (ListUtil.size(points) <= 0) {
    		return null;
    	}
    	
        // Combines the resource key and the metric name into the key that the update command
        // targets.
        ResourceMetricKey    metricKey=ResourceMetricKey.valueOf(resKey, MetricKey.valueOf(key));
        // A null point type throws NullPointerException from the enum switch. Either exception
        // aborts the whole generateCommands call.
        switch(pt) {
            case COUNTER    :
                {
                	// Counter points are aggregated into one counter value over the range and sent
                	// as a plain metric update.
                	CounterMetricValueBuilder	valueBuilder=new CounterMetricValueBuilder(range);
	                CounterMetricValue mValue=(CounterMetricValue)aggregateValue(points, valueBuilder);
	                return new UpdateMetricCommand(metricKey, mValue);
                }

            case GAUGE      :
                {
                	// Gauge points are aggregated into one gauge value and sent as a distribution
                	// update.
                	GaugeMetricValueBuilder	valueBuilder=new GaugeMetricValueBuilder(range);
                	GaugeMetricValue    gValue=(GaugeMetricValue) aggregateValue(points, valueBuilder);
                	
                	return	 new UpdateMetricDistributionCommand(metricKey, gValue);
                }

            default         :
                throw new IllegalStateException("createMetricCommand(" + metricKey + ")[" + range + "] unhandled point type: " + pt);
        }
    }
    
    /* package */ static <V extends MetricValue> V aggregateValue(Collection<? extends IDataPoint> points, MetricValueBuilder<V> builder) {
    	// All points are added in iteration order, then the value is built once; the caller has
    	// already ensured the collection is non-empty.
    	for (IDataPoint point : points) {
        	builder.addPoint(point);
        }

        return builder.build();
    }
}
