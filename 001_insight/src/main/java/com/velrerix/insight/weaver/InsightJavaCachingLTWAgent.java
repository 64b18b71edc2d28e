package com.velrerix.insight.weaver;

import java.lang.instrument.Instrumentation;

import org.aspectj.weaver.tools.cache.WeavedClassCache;

/**
 * Java agent that installs the Insight weaving cache factory and
 * class pre-processor.
 */
public class InsightJavaCachingLTWAgent {
	// flag to prevent multiple re-installation
    static volatile boolean loaded = false;
	public InsightJavaCachingLTWAgent () {
		super();
	}

    /**
     * The class lock and flag make every call after the first a no-op. The cache factory is
     * registered before the transformer is added.
     */
    public static void premain (String options, Instrumentation instr) {
        synchronized (InsightJavaCachingLTWAgent.class) {
            if (loaded) {
                return;
            }

            loaded = true;
            
            final InsightAspectCacheFactory fact = new InsightAspectCacheFactory();
            WeavedClassCache.setDefaultCacheFactory(fact);
            instr.addTransformer(InsightClassPreProcessorAgentAdapter.getInstance());
        }
    }
}
