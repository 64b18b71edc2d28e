/*
 * Builds the StorageConfig for metric storage: a roll-up structure of granularity layers, from the
 * collection granularity up to 2048-minute buckets, each with a time bound, plus one page
 * definition per layer. The Spring factory methods return this config as a singleton and log each
 * layer's cell count. The static getDefaultConfig can also be called directly. The largest stored
 * granularity comes from InsightConfig, a direct argument, or 365 days by default.
 */
package com.velrerix.insight.repo.metric.impl;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.metric.GranularityLayer;
import com.velrerix.insight.metric.MetricConstants;
import com.velrerix.insight.metric.RollUpStructure;
import com.velrerix.insight.metric.RollUpStructureBuilder;
import com.velrerix.insight.repo.metric.StorageConfig;
import com.velrerix.insight.repo.metric.data.page.PageDefinition;
import com.velrerix.insight.repo.metric.data.page.PageDefinitions;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the default metric roll-up structure and its page definitions.
 */
@InsightComponent
public class DefaultStorageConfigFactoryBean implements FactoryBean<StorageConfig> {

	/**
	 * Each layer's total time is split into PAGES_PER_LAYER - 1 parts to size a page, and the same
	 * count is passed to StorageConfig.
	 */
	private static final int PAGES_PER_LAYER = 8;
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	private final Granularity maxStoredGran;
	
	private boolean logging = true;
	
	@Autowired
	public DefaultStorageConfigFactoryBean(InsightConfig config) {
		this.maxStoredGran = config.getMetricMaxGranularity();
	}

	public DefaultStorageConfigFactoryBean() {
		this(Granularity.inDays(365));
	}

	public DefaultStorageConfigFactoryBean(Granularity maxStorageGranularity) {
		maxStoredGran = maxStorageGranularity;
	}

	public static StorageConfig getDefaultConfig(Granularity maxStoredGran) {
		RollUpStructureBuilder builder = new RollUpStructureBuilder();

		// The finest layer uses the collection granularity and takes both a past and a future
		// bound, unlike the coarser layers below.
		builder.add(MetricConstants.getCollectionGranularity(), Time.inMinutes(-30), Time.inMinutes(10));

		// Applied between the first layer and the coarser ones, with maxStoredGran as the
		// builder's limit.
		builder.discardGranularitiesGreaterThan(maxStoredGran);
			
		builder.add(Granularity.inSeconds(30), Time.inMinutes(-60));

		builder.add(Granularity.inMinutes(1), Time.inHours(-2));

		builder.add(Granularity.inMinutes(4), Time.inHours(-8));

		builder.add(Granularity.inMinutes(8), Time.inHours(-20));

		builder.add(Granularity.inMinutes(16), Time.inHours(-40));

		builder.add(Granularity.inMinutes(32), Time.inDays(-2));

		builder.add(Granularity.inMinutes(64), Time.inDays(-6));

		builder.add(Granularity.inMinutes(128), Time.inDays(-8));

		builder.add(Granularity.inMinutes(256), Time.inDays(-8));

		builder.add(Granularity.inMinutes(512), Time.inDays(-8));

		builder.add(Granularity.inMinutes(1024), Time.inDays(-16));

		builder.add(Granularity.inMinutes(2048), Time.inDays(-30));
		
		RollUpStructure struct = builder.build();
		int numPagesPerLayer = PAGES_PER_LAYER;

		PageDefinitions pageDefs = new PageDefinitions();
		for (GranularityLayer layer : struct.getLayers()) {
			// Layer granularities must be distinct, because addDefinition throws on a repeated
			// entry granularity.
			pageDefs.addDefinition(makeDefinitionForLayer(layer, numPagesPerLayer));
		}

		return new StorageConfig(struct, pageDefs, numPagesPerLayer);
	}

	/*
	 * @see org.springframework.beans.factory.FactoryBean#getObject()
	 */
	@Override
	public StorageConfig getObject() {
		// Builds a new config on each call; Spring calls this only once, since isSingleton returns
		// true.
		StorageConfig res = getDefaultConfig(maxStoredGran);
		logStructure(res.getStructure());
		return res;
	}

	/*
	 * @see org.springframework.beans.factory.FactoryBean#getObjectType()
	 */
	@Override
	public Class<? extends StorageConfig> getObjectType() {
		return StorageConfig.class;
	}

	/*
	 * @see org.springframework.beans.factory.FactoryBean#isSingleton()
	 */
	@Override
	public boolean isSingleton() {
		return true;
	}

	public void logStructure(RollUpStructure struct) {
		if (!logging) {
			return;
		}
		long totCells = 0;

		log.info("Metric rollup structure constructed:");
		for (GranularityLayer layer: struct.getLayers()) {
			long cells = layer.getNumCells();
			totCells += cells;
			log.info(String.format("Granularity=%-20s %d cells", layer.getGranularity(), cells));
		}
		log.info("Total cells used: " + totCells);
	}

	private static PageDefinition makeDefinitionForLayer(GranularityLayer layer, int pagesPerLayer) {
		// Dividing by pagesPerLayer-1 makes each page slightly wider than an even eighth. Example:
		// for a layer total of 120 minutes with 1-minute entries, 120/7 ≈ 17.1 minutes is aligned
		// up to 18 minutes, giving 18 entries per page. The alignment makes the page width a
		// multiple of the entry width, as the PageDefinition constructor requires.
		Time pageWidth = layer.getTotalTime().divideBy(pagesPerLayer-1);
		Time alignedWidth = pageWidth.alignUpToGranularity(layer.getGranularity());
		return new PageDefinition(layer.getGranularity(), alignedWidth.asGranularity());
	}
	
	void setLogging(boolean enabled) {
		logging = enabled;
	}
}
