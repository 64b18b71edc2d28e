/*
 * Splits a nanosecond time range into a fixed number of windows and files items into the window
 * covering their timestamp. The constructor checks the count, derives a common window size by
 * rounding the duration up to a multiple of the count, and builds all windows once. The last
 * window is anchored to the range end and takes the remainder. addItem then picks a window by
 * integer division of the time's offset from the range start.
 */
package com.velrerix.insight.repo.util.time;

import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowMaker<T> {
	private final List<Window<T>>	windows;
	private final TimeRange			range;
	private final long				windowSize;
	private final long				lastWindowSize;
	private final long				numWindows;
	
	public WindowMaker (int numWindows, TimeRange range) {
		if (numWindows < 1) {
			throw new IllegalArgumentException("numWindows must be > 0");
		}
		// Requiring fewer windows than nanoseconds in the range keeps the window size at least one
		// nanosecond.
		if (numWindows >= range.getDuration()) {
		throw new IllegalArgumentException(new StringBuilder()
				.append("Time Range is not long enough [")
					.append(range)
					.append("]")
				.append("the requested # of windows [").append(numWindows).append("]").toString());
		}
		
		this.windows = new ArrayList<Window<T>>(numWindows);
		this.range = range;
		this.numWindows = numWindows;
		this.windowSize = calcWindowSize();
		this.lastWindowSize = calcLastWindowSize();
		initWindows(numWindows);
	}
	
	private long calcWindowSize () {
		long duration=range.getDuration();
		// Ceiling division: duration 10 with 3 windows adds 2 to make 12, giving a window size of
		// 4.
		duration += (numWindows - (duration % numWindows)) % numWindows;
		return (duration / numWindows);
	}
	
	private long calcLastWindowSize () {
		// With duration 10 and size 4 the last window gets 10 % 4 = 2; an exact fit such as 12
		// keeps the full size 4.
		long res=range.getDuration() % this.windowSize;
		if (res == 0L) {
			res = this.windowSize;
		}
		
		return res;
	}

	private void initWindows (int numWindows) {
		for (int i=0; i < numWindows - 1; i++) {
			final long	windowStart=this.range.getStart() + (i * windowSize),
						windowEnd=(windowStart + windowSize);
			TimeRange windowRange = TimeRange.nanoTimeRange(windowStart, windowEnd);
			windows.add(new Window<T>(windowRange));
		}
		
		// Built backwards from the range end, so the last window always ends exactly at the range
		// end despite the rounding.
		windows.add(new Window<T>(TimeRange.nanoTimeRange(range.getEnd() - this.lastWindowSize, this.range.getEnd())));
	}
	
	public TimeRange getRange () {
		return range;
	}
	
	public List<Window<T>> getWindows () {
		// Returns a read-only view of the list; callers cannot add or remove windows through it.
		return Collections.unmodifiableList(this.windows);
	}
	
	/**
	 * @param item Item to add to the window matching the time
	 * @param nanoTime Window limits are calculated in nanoseconds
	 */
	public void addItem (T item, long nanoTime) {
		if (!this.getRange().contains(nanoTime)) {
			throw new IllegalArgumentException("Time [" + nanoTime + "] not in range " + this.range);
		}
		final long	baseTime=nanoTime - this.range.getStart(),
						windowId=baseTime / this.windowSize;
		windows.get((int) windowId).addItem(item);
	}
}
