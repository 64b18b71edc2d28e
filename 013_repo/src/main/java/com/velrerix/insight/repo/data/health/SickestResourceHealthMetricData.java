/*
 * Derives a parent resource's health from the children that a ResourceFinder returns. Each child's
 * health data comes from MetricDataRepo under its type's health key. The child with the lowest
 * score becomes the summary, giving its rating and score, plus a note naming it when the score is
 * below the GOOD threshold. Box plots instead take, for each box, the lowest mean across all
 * children's plots.
 */
package com.velrerix.insight.repo.data.health;

import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.repo.health.HealthRating;
import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.repo.health.HealthSummaryBean;
import com.velrerix.insight.repo.metric.HealthMetricData;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.util.stats.BoxPlotDefinition;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.boxplot.Box;
import com.velrerix.insight.util.boxplot.BoxPlot;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A HealthMetricData that takes its data from the worst performing child resource of a parent.
 */
public class SickestResourceHealthMetricData implements HealthMetricData {
	private MetricDataRepo dataRepo;
	private SickestResourceHealthMetricDataFactory.ResourceFinder resourceFinder;

	protected SickestResourceHealthMetricData() {
		super();
	}

	public SickestResourceHealthMetricData(MetricDataRepo dataRepo, SickestResourceHealthMetricDataFactory.ResourceFinder resourceFinder) {
		super();
		this.dataRepo = dataRepo;
		this.resourceFinder = resourceFinder;
	}

	@Override
	public HealthSummary getSummary(TimeRange range) {
		// The finder is queried on every call, so children that are added or removed count from
		// the next call onward.
		Set<Resource> resources = resourceFinder.findResources();

		SickestResource sicky = getSickestResource(resources, range);
		return makeAggregateSummary(sicky);
	}

	private HealthSummary makeAggregateSummary(SickestResource sicky) {
		HealthSummary sickySummary = sicky.getSummary();
		// When no child has samples, the placeholder with a null resource arrives here, and
		// returning early keeps getResource from being used.
		if (sickySummary.hasNoSamples()) {
			return HealthSummaryBean.newWithNoSamples();
		}
		HealthSummaryBean res = new HealthSummaryBean(sickySummary.getRating(), sickySummary.getScore());
		res.setHasSmallSamples(sicky.getSummary().hasSmallSamples());

		// The note is added only when the worst score is below the GOOD threshold.
		if (sickySummary.getScore().compareTo(HealthRating.GOOD.getThreshold()) < 0) {
			res.setNote(sicky.getResource().getLabel()+" is the worst performing resource");
		}
		return res;
	}



	@Override
	public double getValueRepresenting(TimeRange range) {
		HealthSummary summary = getSummary(range);
		if (summary.getScore() != null) {
			return summary.getScore().doubleValue();
		}
		// A missing score becomes NaN, unlike NapdexHealthMetricData, which reports 0.
		return Double.NaN;
	}

	private SickestResource getSickestResource(Set<Resource> resources, TimeRange range) {
		// Starting at MAX_VALUE lets the first sampled child with any lower score replace the
		// no-sample placeholder.
		double lowestScore = Double.MAX_VALUE;
		HealthSummaryBean noSampleSummary = HealthSummaryBean.newWithNoSamples();
		SickestResource lowest = new SickestResource(null, noSampleSummary);


		Map<Resource, HealthMetricData> dataMap = mapResourcesToData(resources);

		for (Resource r : resources) {
			HealthMetricData data = dataMap.get(r);
			HealthSummary summary = data.getSummary(range);
			if (summary.hasNoSamples()) {
				continue;
			}
			double score = summary.getScore().doubleValue();
			// Trace: A scores 0.4 with 20 samples and is small. B scores 0.7 with 500 samples and
			// replaces A because A is small and B is not. C scores 0.5 with 30 samples and
			// replaces B, since 0.5 is below 0.7.
			if (score < lowestScore ||
					// a resource with enough samples replaces one with only a few
					(lowest.getSummary().hasSmallSamples() && !summary.hasSmallSamples())) {
				lowestScore = score;
				lowest = new SickestResource(r, summary);
			}
		}

		return lowest;
	}

	/**
	 * A key that is already in the map throws IllegalArgumentException, so each resource gets
	 * exactly one entry.
	 */
	Map<Resource, HealthMetricData> mapResourcesToData(Set<Resource> resources) {
		Map<Resource, HealthMetricData> res = new HashMap<Resource, HealthMetricData>(resources.size());
		for (Resource r : resources) {
			if (res.put(r, getHealthData(r)) != null) {
				throw new IllegalArgumentException("Specified a resource twice");
			}
		}
		return res;
	}

	private HealthMetricData getHealthData(Resource r) {
		// The health key comes from the resource's type, and the cast throws ClassCastException if
		// the repo returns data that is not health data.
		ResourceMetricKey key = r.getType().getHealthKey(r.getKey());
		HealthMetricData data = (HealthMetricData) dataRepo.createOrGetMetricData(key);
		return data;
	}

	@Override
	public BoxPlot getBoxPlot(BoxPlotDefinition def) {
		// The order of the map values does not matter, because only the minimum per box is kept.
		Collection<HealthMetricData> resourcesData = mapResourcesToData(resourceFinder.findResources()).values();
		List<List<Box>> plots = new ArrayList<List<Box>>(resourcesData.size());
		for (MetricData mData : resourcesData) {
			plots.add(mData.getBoxPlot(def).getBoxes());
		}
		return getSickestBoxPlot(plots, def);
	}

	/**
	 * Finds the worst among all plots for each box.  In fact, this is assuming that
	 * average is appropriate to use, as not to go through *all* the points underlying
	 * the boxes from all the plots.
	 */
	BoxPlot getSickestBoxPlot(List<List<Box>> plots, BoxPlotDefinition def) {
		BoxPlot res = new BoxPlot(def.getRange());

		// Every plot must hold at least numBoxes boxes. For means 0.9, NaN and 0.6, the result
		// counts 2 evaluated plots and uses 0.6 with that box's range.
		for (int i=0;i<def.getNumBoxes();i++) {
			int numEvaluated = 0;
			Box worst = null;
			for (List<Box> plotBoxes : plots) {
				Box box = plotBoxes.get(i);

				if (Double.isNaN(box.getMean())) {
					continue;
				}

				numEvaluated++;

				if (worst == null || box.getMean() < worst.getMean()) {
					worst = box;
				}
			}

			// When every box is NaN or there are no plots, a placeholder box with a NaN mean and
			// the definition's range is used, with a count of 0.
			if (worst == null) {
				worst = new Box(0L, Double.NaN, def.getBoxRange(i));
			}
			// The count recorded is the number of children evaluated, not the number of underlying
			// points.
			res.addBox(new Box(numEvaluated, worst.getMean(), worst.getRange()));
		}
		return res;
	}

	public static interface HealthMetricDataFinder {
		HealthMetricData getHealthData(Resource r);
	}

	/**
	 * Pairs a child with its summary; the resource is null only for the no-sample placeholder.
	 */
	public static class SickestResource {
		private final HealthSummary summary;
		private final Resource resource;

		public SickestResource(Resource r, HealthSummary summary) {
			super();
			this.summary = summary;
			this.resource = r;
		}
		public HealthSummary getSummary() {
			return summary;
		}
		public Resource getResource() {
			return resource;
		}
		public String toString() {
			return "Resource[" + resource + "]  summary="+summary;
		}
	}

	@Override
	public MetricDataType getType() {
		return MetricDataType.SICKEST_RESOURCE_HEALTH;
	}

}
