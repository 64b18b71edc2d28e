package com.velrerix.insight.repo.util.stats;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import org.springframework.util.Assert;

/**
 * Encapsulates plotting a box & whiskers plot consisting of <U>exactly</U> X ranges
 * spanning a given range. The {@link #boxWidth } has <U>exactly</U> the same value
 * in nanoseconds for all boxes. The <U>last</U> box is truncated (if necessary) in
 * order to fit into the overall plot range. The box id for a timestamp is:</BR>
 * <code>(timestamp(being checked) - {@link #rangeStart }) / {@link #boxWidth }</code>
 *
 */
public class BoxPlotDefinition {
	private final int		numBoxes;
	private final TimeRange	range;
	private final long		boxWidth;
	private final long		rangeStart;
	
	/**
	 * The number of boxes must be positive, which also keeps the width division below from
	 * dividing by zero.
	 */
	public BoxPlotDefinition (int numBoxes, TimeRange range) {
		Assert.isTrue(numBoxes > 0, "numBoxes must be > 0");
		
		this.numBoxes = numBoxes;
		this.range = range;
		this.boxWidth = getBoxWidth(numBoxes, range);
		this.rangeStart = range.getStart();
	}

	/**
	 * @param numBoxes Num. of boxes requested
	 * @param range Time range to be used for box plotting
	 * @return Width of each box
	 */
	public static long getBoxWidth(int numBoxes, TimeRange range) {
		// Ceiling division, so the boxes always cover the whole range. For a duration of 10 with 3
		// boxes the width is 4, giving boxes [0,4), [4,8) and [8,10).
		return (((range.getDuration() % numBoxes) == 0L) ? (range.getDuration() / numBoxes) : (1L + (range.getDuration() / numBoxes)));
	}
	
	/**
	 * @return The largest {@link Granularity } value that is enough to represent
	 * the box width.
	 */
	public Granularity getBoxWidthGranularity () {
		// This derives from the common box width; the truncated last box may be narrower.
		return Granularity.inNanos(boxWidth);
	}
	
	/**
	 * @return Array of multiple box ranges spanning the entire range
	 */
	public TimeRange[] getBoxRanges () {
		TimeRange[]	res=new TimeRange[numBoxes];
		for (int i=0; i < res.length; i++) {
			res[i] = _getBoxRange(i);
		}
		
		return res;
	}
	
	/**
	 *@param i The box number (0-based)
	 *@return The {@link TimeRange} for the specified box
	 */
	public TimeRange getBoxRange (int i) {
		if ((i >= numBoxes) || (i < 0)) {
			throw new IllegalArgumentException("i=" + i + " numBoxes=" + numBoxes);
		}
		return _getBoxRange(i);
	}

	/**
	 * No bounds check is done here; callers pass only indices in [0, numBoxes).
	 */
	private TimeRange _getBoxRange (int i) {
		final long	boxStart=range.getStart() + (i * boxWidth), 
					endAt=boxStart + boxWidth;
		// The end is clamped to the range end, which truncates only the last box when the width
		// was rounded up.
		return TimeRange.nanoTimeRange(
				boxStart, (endAt > range.getEnd()) ? range.getEnd() : endAt);
	}
	
	/**
	 * @return Width (nanoseconds) of <U>each</U> box
	 */
	public long getBoxWidth() {
		return boxWidth;
	}

	/**
	 * @return Num. of boxes in the range
	 */
	public int getNumBoxes() {
		return numBoxes;
	}

	/**
	 * @param nanos Nanosecond timestamp
	 * @return Box number to which the timestamp belongs, or -1 if not
	 * int the range
	 */
	public int getBoxIndexForTime (long nanos) {
		if (!range.contains(nanos)) {
			return (-1);
		}
		// The index is the offset from the start divided by the common width, matching the box
		// layout of _getBoxRange.
		return (int) ((nanos - rangeStart) / boxWidth);
	}
	
	/**
	 * @return Enclosor {@link TimeRange} used to create this instance
	 */
	public TimeRange getRange() {
		return range;
	}
}
