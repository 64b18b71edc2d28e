/*
 * Registers six GemFire Instantiators in a static block, one per metric page, region key or
 * persisted trace type, each tied to its own byte ID. When GemFire reads one of these types, it
 * looks up the ID and calls the matching newInstance to get an empty object, then fills it from
 * the stream. Calling initialize() once at startup makes the registration happen before any of
 * these types is exchanged or read back.
 */
package com.velrerix.insight.repo.gemfire;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.Instantiator;
import com.velrerix.insight.repo.metric.data.memory.CounterMetricPage;
import com.velrerix.insight.repo.metric.data.memory.GaugeMetricPage;
import com.velrerix.insight.repo.metric.data.memory.MetricRegionKey;
import com.velrerix.insight.repo.metric.data.memory.MetricStateRegionKey;
import com.velrerix.insight.repo.trace.persist.PersistedTrace;
import com.velrerix.insight.repo.trace.persist.TraceRegionKey;

/**
 * Registers all our Instantiator classes.
 */
public class GemfireInstantiators {
	/**
	 * These IDs run from 77 to 82 and must stay distinct. GemFire writes the ID in place of the
	 * class name, so changing one breaks reading anything written with the old value.
	 */
	public static byte INSTANTIATOR_COUNTER_METRIC_PAGE=77;
	public static byte INSTANTIATOR_GAUGE_METRIC_PAGE=78;
	public static byte INSTANTIATOR_METRIC_REGION_KEY=79;
	public static byte INSTANTIATOR_METRIC_STATE_REGION_KEY=80;
	public static byte INSTANTIATOR_TRACE_KEY=81;
	public static byte INSTANTIATOR_PERSISTED_TRACE = 82;
	
    private GemfireInstantiators() {
        // do nothing
    }
    
    /**
     * The empty body is enough, because the first call initializes the class and runs the static
     * registration once per class loader.
     */
    public static void initialize() {
    	// calling this loads the class, which runs the static registration below
    }
    
    static {
    	// Each anonymous Instantiator only builds an empty object, so every registered class needs
    	// a usable no-arg constructor.
    	Instantiator.register(new Instantiator(CounterMetricPage.class, INSTANTIATOR_COUNTER_METRIC_PAGE) {
            public DataSerializable newInstance() {
                   return new CounterMetricPage();
            }
        });  
    	Instantiator.register(new Instantiator(GaugeMetricPage.class, INSTANTIATOR_GAUGE_METRIC_PAGE) {
            public DataSerializable newInstance() {
                   return new GaugeMetricPage();
            }
        });  
    	Instantiator.register(new Instantiator(MetricRegionKey.class, INSTANTIATOR_METRIC_REGION_KEY) {
            public DataSerializable newInstance() {
                   return new MetricRegionKey();
            }
        });  
    	Instantiator.register(new Instantiator(MetricStateRegionKey.class, INSTANTIATOR_METRIC_STATE_REGION_KEY) {
            public DataSerializable newInstance() {
                   return new MetricStateRegionKey();
            }
        });  
    	Instantiator.register(new Instantiator(TraceRegionKey.class, INSTANTIATOR_TRACE_KEY) {
            public DataSerializable newInstance() {
                   return new TraceRegionKey();
            }
        });  
    	Instantiator.register(new Instantiator(PersistedTrace.class, INSTANTIATOR_PERSISTED_TRACE) {
            public DataSerializable newInstance() {
                   return new PersistedTrace();
            }
        });  
    }
}
