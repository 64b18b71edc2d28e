package com.velrerix.insight.util.time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A span of time {@code [start, end)} in nanoseconds: the start is included, the end is not.
 */
public class TimeRange implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, so negative times are outside the full range.
	 */
	public static final TimeRange FULL_RANGE = new TimeRange(0L, Long.MAX_VALUE);

	private final long start;
	private final long end;

	private TimeRange() {
		this(0L, 0L);	// for JSON readers that set the fields
	}

	public TimeRange(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public static TimeRange nanoTimeRange(long startNanos, long endNanos) {
		return new TimeRange(startNanos, endNanos);
	}

	public static TimeRange range(long startNanos, long endNanos) {
		return nanoTimeRange(startNanos, endNanos);
	}

	public static TimeRange milliTimeRange(long startMillis, long endMillis) {
		return nanoTimeRange(TimeUtil.millisToNanos(startMillis), TimeUtil.millisToNanos(endMillis));
	}

	public static TimeRange between(Time startTime, Time endTime) {
		return nanoTimeRange(startTime.getNanos(), endTime.getNanos());
	}

	/**
	 * @return {@code true} if each range starts where the one before it ends
	 */
	public static boolean rangesAreContiguous(List<TimeRange> ranges) {
		// An empty or single-range list counts as contiguous; only each end and the next start are
		// compared.
		for (int i = 1; i < ranges.size(); i++) {
			if (ranges.get(i).start != ranges.get(i - 1).end) {
				return false;
			}
		}
		return true;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public Time getStartTime() {
		return Time.inNanos(start);
	}

	public Time getEndTime() {
		return Time.inNanos(end);
	}

	public long getDuration() {
		return end - start;
	}

	public long getDurationMillis() {
		return TimeUtil.nanosToMillis(getDuration());
	}

	public long getDurationMinutes() {
		// Cut down to whole minutes: 90 seconds gives 1.
		return getDurationMillis() / 60000L;
	}

	public double getDurationFractionalMinutes() {
		// Keeps the fraction: 90 seconds gives 1.5.
		return getDuration() / (60.0 * TimeUtil.NANOS_PER_SECOND);
	}

	public Granularity getDurationAsGranularity() {
		return Granularity.inNanos(getDuration());
	}

	public boolean contains(long nanos) {
		return (start <= nanos) && (nanos < end);
	}

	public boolean contains(Time time) {
		return contains(time.getNanos());
	}

	/**
	 * @return {@code true} if the other range lies within this one, its ends possibly equal to ours
	 */
	public boolean containsOrAlignsWith(TimeRange other) {
		// A range contains or aligns with itself.
		return (start <= other.start) && (other.end <= end);
	}

	/**
	 * @return {@code true} if both ranges share some time; ranges that only touch do not overlap
	 */
	public boolean overlaps(TimeRange other) {
		// [0,10) and [10,20) only touch, so they do not overlap.
		return (start < other.end) && (other.start < end);
	}

	/**
	 * @return the time both ranges share, or {@code null} if they do not overlap
	 */
	public TimeRange intersect(TimeRange other) {
		if (!overlaps(other)) {
			return null;
		}
		return new TimeRange(Math.max(start, other.start), Math.min(end, other.end));
	}

	/**
	 * @return the fraction of this range that lies within the other one
	 */
	public double percentageWithin(TimeRange other) {
		TimeRange common = intersect(other);
		// [0,10) against [5,20) shares 5 of its 10 nanoseconds: 0.5.
		return (common == null) ? 0.0 : ((double) common.getDuration() / getDuration());
	}

	/**
	 * @return this range moved later by the granularity
	 */
	public TimeRange advance(Granularity gran) {
		return shift(gran.getNanos());
	}

	/**
	 * @return this range moved later, by less than the granularity, so that it starts on a multiple of it
	 */
	public TimeRange advanceToAlignOn(Granularity gran) {
		// Start 7 with granularity 5 shifts by 3 so the range starts at 10; an aligned start
		// shifts by 0.
		return shift(getStartTime().alignUpToGranularity(gran).getNanos() - start);
	}

	private TimeRange shift(long nanos) {
		return new TimeRange(start + nanos, end + nanos);
	}

	/**
	 * @return this range widened on each side by half the given fraction of its duration
	 */
	public TimeRange augmentEvenly(double fraction) {
		// Cut to whole nanoseconds: [0,100) with fraction 0.5 gets 25 on each side and becomes
		// [-25,125).
		long side = (long) (getDuration() * fraction / 2.0);
		return new TimeRange(start - side, end + side);
	}

	/**
	 * @return the smallest range whose ends are multiples of the granularity and which contains this one
	 */
	public TimeRange augmentToAlignOn(Granularity gran) {
		// [7,13) with granularity 5 gives [5,15).
		return between(getStartTime().alignDownToGranularity(gran), getEndTime().alignUpToGranularity(gran));
	}

	/**
	 * @return the range made of all the granularity cells that this range overlaps
	 */
	public TimeRange augmentToOverlapWith(Granularity gran) {
		return augmentToAlignOn(gran);
	}

	/**
	 * @return the width of {@code numSegments} equal segments, cut down to whole nanoseconds
	 */
	public Granularity getEvenDivision(int numSegments) {
		// Duration 10 in 3 segments gives width 3; the 1 ns left over forms the extra segment.
		return Granularity.inNanos(getDuration() / numSegments);
	}

	/**
	 * Splits this range from its start into consecutive segments of the granularity; the last one
	 * ends with this range, so it is shorter when the duration is not a multiple of the granularity.
	 */
	public List<TimeRange> getSegments(Granularity gran) {
		long width = gran.getNanos();
		// Ceiling division: duration 10 and width 3 give 4 segments, [0,3), [3,6), [6,9), [9,10);
		// a zero duration gives none.
		int count = (int) ((getDuration() + width - 1L) / width);
		List<TimeRange> res = new ArrayList<TimeRange>(count);
		for (int i = 0; i < count; i++) {
			res.add(segment(i, width));
		}
		return res;
	}

	/**
	 * Same as {@link #getSegments(Granularity)} with {@link #getEvenDivision(int)}, so there is one
	 * more (shorter) segment when the duration does not divide evenly.
	 */
	public List<TimeRange> getSegments(int numSegments) {
		return getSegments(getEvenDivision(numSegments));
	}

	/**
	 * @return the segment at the index, as found in {@link #getSegments(int)}
	 */
	public TimeRange getSegment(int index, int numSegments) {
		return segment(index, getEvenDivision(numSegments).getNanos());
	}

	/**
	 * @return the index of the segment (as in {@link #getSegments(int)}) holding the time, or -1 if
	 * this range does not contain it
	 */
	public Integer getSegmentIndex(Time time, int numSegments) {
		if (!contains(time)) {
			return -1;
		}
		// Uses the same width as getSegments(int): with duration 10 and 3 segments, start + 9
		// gives index 3, the short fourth segment.
		return (int) ((time.getNanos() - start) / getEvenDivision(numSegments).getNanos());
	}

	private TimeRange segment(int index, long width) {
		// index is widened to long before the multiplication.
		long segStart = start + index * width;
		// The last segment is cut at this range's end.
		return new TimeRange(segStart, Math.min(segStart + width, end));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeRange)) {
			return false;
		}
		TimeRange other = (TimeRange) obj;
		return (start == other.start) && (end == other.end);
	}

	@Override
	public int hashCode() {
		// Matches equals: both ends take part.
		return 31 * Long.hashCode(start) + Long.hashCode(end);
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}

	/**
	 * Orders ranges by their end.
	 */
	public static class EndComparator implements Comparator<TimeRange> {
		public static final EndComparator INSTANCE = new EndComparator();

		@Override
		public int compare(TimeRange o1, TimeRange o2) {
			// The start is ignored: ranges with the same end compare as equal, so a sorted set
			// keeps only one of them.
			return Long.compare(o1.end, o2.end);
		}
	}
}
