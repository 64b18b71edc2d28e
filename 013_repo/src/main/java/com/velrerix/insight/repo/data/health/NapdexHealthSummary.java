/*
 * Health summary built from satisfied, tolerated and frustrated counts. The constructor computes
 * the Apdex breakdown and score once, and rating, score and zones are all derived from those two
 * fields. Zones expose each count as a NapdexHealthZone that carries its trace tag and a fixed
 * rating, and a summary whose total is zero returns a single no-sample zone instead.
 */
package com.velrerix.insight.repo.data.health;

import com.velrerix.insight.repo.health.HealthRating;
import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.repo.health.HealthZone;
import com.velrerix.insight.repo.health.TraceTagAwareHealthZone;
import com.velrerix.insight.repo.util.apdex.ApdexBreakdown;
import com.velrerix.insight.repo.util.apdex.ApdexComputer;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.trace.tag.TraceTag;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NapdexHealthSummary implements HealthSummary {
	private ApdexBreakdown bd;
	private BigDecimal score;

	public NapdexHealthSummary(long satisfied, long tolerated, long frustrated) {
		this.bd = new ApdexBreakdown(satisfied, tolerated, frustrated);
		// The score is computed eagerly and may be null, which is why callers in this package
		// check it before use.
		this.score = ApdexComputer.getScore(bd);
	}

	/*
	 * @see com.velrerix.insight.repo.health.HealthSummary#getRating()
	 */
	@Override
	public HealthRating getRating() {
		// The rating depends on both the sample total and the score, so equal scores can rate
		// differently at different totals.
		return HealthRating.getRating(bd.getTotal(), getScore());
	}

	/*
	 * @see com.velrerix.insight.repo.health.HealthSummary#getScore()
	 */
	@Override
	public BigDecimal getScore() {
		return score;
	}

	/*
	 * @see com.velrerix.insight.repo.health.HealthSummary#getZones()
	 */
	@Override
	public List<HealthZone> getZones() {
		// With a total of 0, one zone labelled "No samples" with a NOSAMPLE rating and a count of
		// 0 replaces the three tag zones.
		if (hasNoSamples()) {
			return Arrays.asList(NapdexHealthZone.makeNoSampleZone());
		}
		List<HealthZone> res = new ArrayList<HealthZone>();

		// zones go from worst to best
		res.add(new NapdexHealthZone(NapdexTraceTagRule.FRUSTRATED_TAG, bd.getFrustrated(), HealthRating.UNACCEPTABLE));
		// Each zone's rating is fixed by its tag and does not depend on the count it holds.
		res.add(new NapdexHealthZone(NapdexTraceTagRule.TOLERATED_TAG, bd.getTolerated(), HealthRating.FAIR));
		res.add(new NapdexHealthZone(NapdexTraceTagRule.SATISFIED_TAG, bd.getSatisfied(), HealthRating.EXCELLENT));

		return res;
	}

	public boolean hasNoSamples() {
		return bd.getTotal() == 0;
	}
	/**
	 * A total below 100 counts as small: 60, 30 and 9 give 99, which is small, while 100 is not.
	 * SickestResourceHealthMetricData uses this flag to favor well-sampled children.
	 */
	public boolean hasSmallSamples() {
		return bd.getTotal() < 100;
	}

	public String getNote() {
		return null;
	}

	/**
	 * The label is the tag text, or "No samples" when the tag is null, which happens only through
	 * makeNoSampleZone in this code.
	 */
	public static class NapdexHealthZone implements TraceTagAwareHealthZone {
		private TraceTag tag;
		private long invocationCount;
		private String label;
		private HealthRating rating;

		public NapdexHealthZone(TraceTag tag, long invocationCount, HealthRating rating) {
			this.tag = tag;
			this.invocationCount = invocationCount;
			this.rating = rating;
			if (tag == null) {
				label="No samples";
			} else {
				label=tag.getTag();
			}
		}

		/*
		 * @see com.velrerix.insight.repo.health.HealthZone#getInvocationCount()
		 */
		@Override
		public long getInvocationCount() {
			return invocationCount;
		}

		/*
		 * @see com.velrerix.insight.repo.health.HealthZone#getLabel()
		 */
		@Override
		public String getLabel() {
			return label;
		}

		/*
		 * @see com.velrerix.insight.repo.health.HealthZone#getRating()
		 */
		@Override
		public HealthRating getRating() {
			return rating;
		}

		public static HealthZone makeNoSampleZone() {
			return new NapdexHealthZone(null, 0, HealthRating.NOSAMPLE);
		}

		/*
		 * @see com.velrerix.insight.repo.health.TraceTagAwareHealthZone#getTag()
		 */
		@Override
		public TraceTag getTag() {
			return tag;
		}
	}
}
