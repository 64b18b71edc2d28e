package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.MetricConstants;
import com.velrerix.insight.util.time.FuzzyTimeRange;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

@InsightComponent
public class FuzzyRangeMaker {
	/** Future allowance for a segmented query */
	public static final Time SEGMENTED_FUTURE_ERROR = Time.inMinutes(5);
	/** Future allowance if the whole range is queried */
	public static final Time SINGLE_FUTURE_ERROR = Time.inDays(1);
	/** Fraction added evenly to both sides of a range */
	public static final double TIME_RANGE_FUDGE_PERCENTAGE = 0.10;
	/**
	 * Ranges shorter than this are first advanced to align on the collection granularity.
	 */
	public static final Time FORCE_ALIGN_IF_SMALLER_THAN = Time.inMinutes(2);
	
	private final Granularity alignGranularity;

	public FuzzyRangeMaker() {
		alignGranularity = MetricConstants.getCollectionGranularity();
	}
	
	public FuzzyRangeMaker(Granularity alignGranularity) {
		this.alignGranularity = alignGranularity;
	}
	
	/**
	 * Makes a fuzzy range for a query answered as a single rollup.
	 *
	 * @param range The requested range
	 * @param now The current time, determined as late as possible
	 * @return A {@link com.velrerix.insight.util.time.FuzzyTimeRange}
	 */
	public FuzzyTimeRange makeRangeForSingleRollup(TimeRange range, Time now) {
		return makeFuzzyRange(range, TIME_RANGE_FUDGE_PERCENTAGE, now, SINGLE_FUTURE_ERROR);
	}
	
	public FuzzyTimeRange makeRangeForSegmented(TimeRange range, Time now) {
		return makeFuzzyRange(range, TIME_RANGE_FUDGE_PERCENTAGE, now, SEGMENTED_FUTURE_ERROR);
	}
	
	/**
	 * Example: a 10-minute range with multiplier 0.10 grows by 1 minute, 30 seconds on each side.
	 * If its end passes now, the end is stretched out to now plus maxEndOverhang when that is
	 * later, but it is never shrunk. The result keeps the unwidened range as "in" and the widened
	 * one as "out".
	 */
	FuzzyTimeRange makeFuzzyRange(TimeRange range, double multiplier, Time now, Time maxEndOverhang) {
		final TimeRange in;
		if (range.getDuration() < FORCE_ALIGN_IF_SMALLER_THAN.getNanos()) {
			in = range.advanceToAlignOn(alignGranularity);
		} else {
			in = range;
		}
		final TimeRange augmentedRange = in.augmentEvenly(multiplier);
		final TimeRange out;
		if (augmentedRange.getEndTime().isAfter(now)) {
			final Time maxEnd = now.plus(maxEndOverhang);
			if (maxEnd.isAfter(augmentedRange.getEndTime())) {
				out = TimeRange.between(augmentedRange.getStartTime(), maxEnd);
			} else {
				out = augmentedRange;
			}
		} else {
			out = augmentedRange;
		}
		
		return new FuzzyTimeRange(in, out);
	}
}
