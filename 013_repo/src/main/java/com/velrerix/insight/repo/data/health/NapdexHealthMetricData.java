/*
 * Derives a Napdex health view of one resource from three counters, satisfied, tolerated and
 * frustrated, each a MetricData fetched from MetricDataRepo under a key that combines the resource
 * with the tag's metric key. A summary truncates each counter's representative value over a range
 * to a long and passes the three to NapdexHealthSummary. A box plot reads per-box point counts
 * from the three underlying plots and scores each box with ApdexComputer. getValueRepresenting
 * flattens the summary score to a double.
 */
package com.velrerix.insight.repo.data.health;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.repo.metric.HealthMetricData;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.metric.MetricRepo;
import com.velrerix.insight.repo.util.apdex.ApdexBreakdown;
import com.velrerix.insight.repo.util.apdex.ApdexComputer;
import com.velrerix.insight.repo.util.stats.BoxPlotDefinition;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.util.boxplot.Box;
import com.velrerix.insight.util.boxplot.BoxPlot;
import com.velrerix.insight.util.time.TimeRange;

import java.math.BigDecimal;
import java.util.List;

/**
 * Implementation of Napdex, using MetricDatas for data
 * {@link NapdexTraceTagRule#SATISFIED_TAG}, {@link NapdexTraceTagRule#TOLERATED_TAG} and
 * {@link NapdexTraceTagRule#FRUSTRATED_TAG} on a specific resource.
 */
public class NapdexHealthMetricData implements HealthMetricData {
	private MetricDataRepo dataRepo;
	private MetricRepo metricRepo;
	private MetricData satisfiedData;
	private MetricData toleratedData;
	private MetricData frustratedData;
	private ResourceMetricKey satisfied;
	private ResourceMetricKey tolerated;
	private ResourceMetricKey frustrated;

	/**
	 * Leaves every field null, so none of the query methods can be used on such an instance.
	 */
	protected NapdexHealthMetricData() {
		super();
	}

	public NapdexHealthMetricData(MetricDataRepo metricDataRepo, MetricRepo metricRepo, ResourceKey resource) {
		super();
		this.dataRepo = metricDataRepo;
		this.metricRepo = metricRepo;

		// All three keys share the same resource and differ only in the tag's metric key.
		this.satisfied=ResourceMetricKey.valueOf(resource, NapdexTraceTagRule.SATISFIED_TAG.getMetricKey());
		this.tolerated=ResourceMetricKey.valueOf(resource, NapdexTraceTagRule.TOLERATED_TAG.getMetricKey());
		this.frustrated=ResourceMetricKey.valueOf(resource, NapdexTraceTagRule.FRUSTRATED_TAG.getMetricKey());

		// The underlying data is created or looked up once, here, and reused by every later
		// summary and plot.
		this.satisfiedData = dataRepo.createOrGetMetricData(satisfied);
		this.toleratedData = dataRepo.createOrGetMetricData(tolerated);
		this.frustratedData = dataRepo.createOrGetMetricData(frustrated);
	}


	@Override
	public HealthSummary getSummary(TimeRange range) {
		return new NapdexHealthSummary(getHealthComponent(satisfiedData, range),
				getHealthComponent(toleratedData, range),
				getHealthComponent(frustratedData, range));
	}

	/**
	 * The cast truncates toward zero, so 12.7 becomes 12, and a NaN value, such as the mean of an
	 * empty range, becomes 0.
	 */
	private long getHealthComponent(MetricData mData, TimeRange range) {
		return (long) mData.getValueRepresenting(range);
	}



	@Override
	public BoxPlot getBoxPlot(BoxPlotDefinition def) {
		List<Box> sBoxes = getBoxesForMetricData(def, satisfiedData);
		List<Box> tBoxes = getBoxesForMetricData(def, toleratedData);
		List<Box> fBoxes = getBoxesForMetricData(def, frustratedData);

		return calculateNapdexAsPlot(def, sBoxes, tBoxes, fBoxes);
	}

	private List<Box> getBoxesForMetricData(BoxPlotDefinition def, MetricData mData) {
		// A null list is read by calculateNapdexAsPlot as a zero count in every box.
		if (mData == null) {
			return null;
		}
		return mData.getBoxPlot(def).getBoxes();
	}


	/**
	 * Each non-null list must hold at least numBoxes boxes, or get(i) throws. For example, a box
	 * with 8 satisfied, 4 tolerated and 0 frustrated points is emitted with count 12 and the Apdex
	 * score of that breakdown as its mean.
	 */
	private BoxPlot calculateNapdexAsPlot(BoxPlotDefinition def, List<Box> satisfied, List<Box> tolerated, List<Box> frustrated) {
		int numBoxes = def.getNumBoxes();
		BoxPlot plot = new BoxPlot(def.getRange());
		for (int i=0;i<numBoxes;i++) {
			long numSatisfied = 0;
			if (satisfied != null) {
				numSatisfied = satisfied.get(i).getNumPoints();
			}
			long numTolerated = 0;
			if (tolerated != null) {
				numTolerated = tolerated.get(i).getNumPoints();
			}
			long numFrustrated = 0;
			if (frustrated != null) {
				numFrustrated = frustrated.get(i).getNumPoints();
			}

			ApdexBreakdown bd = new ApdexBreakdown(numSatisfied, numTolerated, numFrustrated);

			BigDecimal score = ApdexComputer.getScore(bd);
			double dScore;
			// A null score becomes NaN, which getSickestBoxPlot in SickestResourceHealthMetricData
			// skips when it looks for the worst box.
			if (score == null) {
				dScore = Double.NaN;
			} else {
				dScore = score.doubleValue();
			}

			plot.addBox(new Box(bd.getTotal(),dScore, def.getBoxRange(i)));
		}
		return plot;
	}




	@Override
	public MetricDataType getType() {
		return MetricDataType.NAPDEX_HEALTH;
	}


	@Override
	public double getValueRepresenting(TimeRange range) {
		HealthSummary summary = getSummary(range);
		BigDecimal score = summary.getScore();
		// A missing score is reported as 0 here, whereas SickestResourceHealthMetricData reports
		// NaN in the same case.
		if (score == null) {
			return 0;
		}
		return score.doubleValue();
	}


}
