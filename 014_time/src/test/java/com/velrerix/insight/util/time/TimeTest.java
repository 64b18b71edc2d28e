/*
 * Checks Time's rounding to minute boundaries, negative times included, and how granularities
 * divide into each other.
 */
package com.velrerix.insight.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTest {
	private static final Granularity MINUTE = Granularity.inMinutes(1);

	@Test
	public void alignsToGranularityBoundaries() {
		Time t = Time.inSeconds(125);
		assertEquals(Time.inSeconds(120), t.alignDownToGranularity(MINUTE));
		assertEquals(Time.inSeconds(180), t.alignUpToGranularity(MINUTE));
		// A time already on a boundary stays where it is when rounded up.
		assertEquals(Time.inSeconds(120), Time.inSeconds(120).alignUpToGranularity(MINUTE));
		// layer offsets before "now" are negative: rounding goes toward the past / future as for positives
		assertEquals(Time.inSeconds(-180), Time.inSeconds(-125).alignDownToGranularity(MINUTE));
		assertEquals(Time.inSeconds(-120), Time.inSeconds(-125).alignUpToGranularity(MINUTE));
		assertTrue(Time.inMinutes(-120).alignsOnGranularity(MINUTE));
		assertFalse(t.alignsOnGranularity(MINUTE));
	}

	@Test
	public void granularitiesNestAndCountInEachOther() {
		Granularity hour = Granularity.inMinutes(60);
		assertEquals(60L, hour.divideBy(MINUTE));
		// -120 minutes over an hour is exactly -2.
		assertEquals(-2L, Time.inMinutes(-120).divideBy(hour));
		assertTrue(hour.isEvenMultipleOf(MINUTE));
		// 25 seconds leaves a remainder of 5 against 10 seconds.
		assertFalse(Granularity.inSeconds(25).isEvenMultipleOf(Granularity.inSeconds(10)));
	}
}
