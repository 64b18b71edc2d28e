/*
 * Declares a contract for turning one fuzzy time range into concrete time ranges, paired with a
 * frozen roll-up structure.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.util.time.FuzzyTimeRange;
import com.velrerix.insight.util.time.TimeRange;

import java.util.List;

public interface FuzzyTimeRangeExpander {
	FrozenRollUpStructure getStructure();
	List<TimeRange> expand(FuzzyTimeRange ftr);
}
