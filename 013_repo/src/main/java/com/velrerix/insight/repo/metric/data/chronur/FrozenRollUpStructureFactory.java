/*
 * Supplies the rollup engine with frozen snapshots of the configured rollup structure. The
 * structure comes either from StorageConfig, through the autowired constructor, or is passed in
 * directly. Its layer granularities are collected once, at construction, into a GranularityList.
 * getStructure freezes the structure at the current nano time on each call, so every caller gets a
 * snapshot tied to that instant, while getGranularities returns the same list every time.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.metric.GranularityLayer;
import com.velrerix.insight.metric.RollUpStructure;
import com.velrerix.insight.repo.metric.StorageConfig;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.GranularityList;
import com.velrerix.insight.util.time.NanoTimeService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Create frozen structures used by the rollup engine
 */
@InsightComponent
public class FrozenRollUpStructureFactory {
	private final RollUpStructure struct;
	private final NanoTimeService timeSvc;
	private final GranularityList grans;
	
	@Autowired
	public FrozenRollUpStructureFactory(StorageConfig storageConf, NanoTimeService svcTime) {
		this(storageConf.getStructure(), svcTime);
	}
	
	/**
	 * The granularity list is computed here, once, so later changes to the layers are not
	 * reflected in getGranularities.
	 */
	public FrozenRollUpStructureFactory(RollUpStructure rollupStruct, NanoTimeService svcTime) {
		this.struct = rollupStruct;
		this.timeSvc = svcTime;
		this.grans = makeGranularityListFromStruct(rollupStruct);
	}
	
	/**
	 * Granularities are added in the order getLayers returns the layers, one entry per layer.
	 */
	private static GranularityList makeGranularityListFromStruct(RollUpStructure struct) {
		List<Granularity> grans = new ArrayList<Granularity>();
		for (GranularityLayer layer : struct.getLayers()) {
			grans.add(layer.getGranularity());
		}
		return new GranularityList(grans);
	}
	
	public FrozenRollUpStructure getStructure() {
		// A new snapshot is produced on each call; two calls at different times may yield
		// structures frozen at different instants.
		return struct.freeze(timeSvc.nowNanoTime());
	}
	
	public GranularityList getGranularities() {
		return grans;
	}
}
