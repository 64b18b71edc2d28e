/*
 * Pins down TimeRange's half-open arithmetic: segmenting, widening out to granularity boundaries,
 * overlap and containment, and contiguity.
 */
package com.velrerix.insight.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TimeRangeTest {
	private static TimeRange r(long start, long end) {
		return TimeRange.nanoTimeRange(start, end);
	}

	@Test
	public void segmentsCoverTheRangeConsistently() {
		// Ten nanoseconds in widths of four give two full segments and a last, shorter one from 8
		// to 10.
		assertEquals(Arrays.asList(r(0, 4), r(4, 8), r(8, 10)), r(0, 10).getSegments(Granularity.inNanos(4)));
		TimeRange range = r(100, 210);
		List<TimeRange> segs = range.getSegments(4);
		// split by count and by its even division give equal ranges (values are looked up by range)
		assertEquals(segs, range.getSegments(range.getEvenDivision(4)));
		// The duration 110 over 4 gives a width of 27; four widths reach 208, so a fifth segment
		// of 2 covers 208 to 210.
		assertEquals(Arrays.asList(r(100, 127), r(127, 154), r(154, 181), r(181, 208), r(208, 210)), segs);
		for (int i = 0; i < segs.size(); i++) {
			TimeRange seg = segs.get(i);
			assertEquals(seg, range.getSegment(i, 4));
			assertEquals(Integer.valueOf(i), range.getSegmentIndex(seg.getStartTime(), 4));
			assertEquals(Integer.valueOf(i), range.getSegmentIndex(Time.inNanos(seg.getEnd() - 1), 4));
		}
		// 210 is the excluded end, so no segment holds it.
		assertEquals(Integer.valueOf(-1), range.getSegmentIndex(Time.inNanos(210), 4));
	}

	@Test
	public void augmentsOutwardToGranularityBoundaries() {
		Granularity g = Granularity.inNanos(10);
		assertEquals(r(120, 130), r(125, 126).augmentToAlignOn(g));
		// Negative times round toward the past: the start -15 goes down to -20, while the end 21
		// goes up to 30.
		assertEquals(r(-20, 30), r(-15, 21).augmentToAlignOn(g));
		assertEquals(r(120, 140), r(120, 140).augmentToAlignOn(g));
		// The start 125 moves up to 130, so the whole range shifts by 5 and keeps its length.
		assertEquals(r(130, 150), r(125, 145).advanceToAlignOn(g));
	}

	@Test
	public void halfOpenRangesOverlapAndContain() {
		TimeRange range = r(10, 20);
		assertTrue(range.contains(10));
		assertFalse(range.contains(20));
		// Ranges that only touch, at 20 here and at 10 below, share no time.
		assertFalse(range.overlaps(r(20, 30)));
		assertFalse(range.overlaps(r(0, 10)));
		assertTrue(range.overlaps(r(19, 30)));
		assertTrue(range.overlaps(r(12, 15)));
		assertNull(range.intersect(r(20, 30)));
		assertEquals(r(15, 20), range.intersect(r(15, 30)));
		// Of the 10 nanoseconds in [10, 20), 5 lie in [15, 30).
		assertEquals(0.5, range.percentageWithin(r(15, 30)), 0.0);
		assertTrue(range.containsOrAlignsWith(r(10, 20)));
		assertTrue(range.containsOrAlignsWith(r(12, 15)));
		assertFalse(range.containsOrAlignsWith(r(15, 21)));
	}

	@Test
	public void contiguityRequiresEachStartAtThePreviousEnd() {
		assertTrue(TimeRange.rangesAreContiguous(Arrays.asList(r(0, 10), r(10, 30), r(30, 35))));
		// Both a gap, with 11 after 10, and an overlap, with 5 before 10, break contiguity.
		assertFalse(TimeRange.rangesAreContiguous(Arrays.asList(r(0, 10), r(11, 30))));
		assertFalse(TimeRange.rangesAreContiguous(Arrays.asList(r(0, 10), r(5, 30))));
	}
}
