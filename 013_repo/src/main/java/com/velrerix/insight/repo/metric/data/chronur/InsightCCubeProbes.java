/*
 * Names the probes and the shared aggregator that the cube manager's annotations refer to, and
 * classifies each probe as a read or a write. The names are compile-time String constants so that
 * annotation attributes can use them. The static block fills a lookup map keyed by ProbeName,
 * which getOperationType queries, and the map is made unmodifiable. ENABLED is the flag those
 * probe annotations pass.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.repo.metric.capture.ProbeEventAggregatorName;
import com.velrerix.insight.repo.metric.capture.ProbeName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InsightCCubeProbes {
	public static final String			PROBE_INSIGHT_DATA_STORE_GET = "dataStore.get";
	public static final String			PROBE_INSIGHT_DATA_STORE_PUT = "dataStore.put";
	public static final String			PROBE_INSIGHT_CCUBE_MANAGER_GET_SINGLE_DATA_VALUE = "InsightCCubeManager.getSingleDataValue";
	public static final String			PROBE_INSIGHT_CCUBE_MANAGER_GET_SEGMENTED_VALUES = "InsightCCubeManager.getSegmentedValues";
	public static final String			PROBE_INSIGHT_CCUBE_MANAGER_UPDATE_CELLS = "InsightCCubeManager.updateCells";
	
	public static final String			AGG_INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR = "InsightCCubeManager.accessAggregator";
	/**
	 * The same aggregator name as the String constant above, wrapped in the type the capture code
	 * uses.
	 */
	public static final ProbeEventAggregatorName
										INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR =
										new ProbeEventAggregatorName(AGG_INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR);

	public static enum CubeOperationType { READ, WRITE };

	private static final Map<ProbeName,CubeOperationType> PROBE_TYPES;

	static {
		Map<ProbeName,CubeOperationType>	probeTypes=new HashMap<ProbeName, CubeOperationType>();
		probeTypes.put(new ProbeName(PROBE_INSIGHT_DATA_STORE_GET), CubeOperationType.READ);
		probeTypes.put(new ProbeName(PROBE_INSIGHT_DATA_STORE_PUT), CubeOperationType.WRITE);
		probeTypes.put(new ProbeName(PROBE_INSIGHT_CCUBE_MANAGER_GET_SINGLE_DATA_VALUE), CubeOperationType.READ);
		probeTypes.put(new ProbeName(PROBE_INSIGHT_CCUBE_MANAGER_GET_SEGMENTED_VALUES), CubeOperationType.READ);
		probeTypes.put(new ProbeName(PROBE_INSIGHT_CCUBE_MANAGER_UPDATE_CELLS), CubeOperationType.WRITE);

		PROBE_TYPES = Collections.unmodifiableMap(probeTypes);
	}

	/**
	 * Returns null for a probe name not among the five registered, so callers must handle an
	 * unknown probe.
	 */
	public static CubeOperationType getOperationType(ProbeName name) {
		return PROBE_TYPES.get(name);
	}
	
	// whether the probes declared with these names are enabled
	public static final boolean	ENABLED = false;
}
