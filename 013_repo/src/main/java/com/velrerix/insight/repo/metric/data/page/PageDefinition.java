/*
 * Describes one roll-up layer as fixed-length pages of equal-width entries, and maps a
 * page-aligned time to the PageIndex of the page that starts there. The constructor rejects a page
 * width that is not an even multiple of the entry width, so entries per page is always a whole
 * number.
 */
package com.velrerix.insight.repo.metric.data.page;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

/** 
 * Defines the sizes of pages for a given layer in the roll-up structure.
 * Pages are fixed length collections of time-based entries.
 */
public class PageDefinition {

	private final Granularity entryWidth;

	private final Granularity pageWidth;

	public PageDefinition(Granularity entry, Granularity page) {
		if (!page.isEvenMultipleOf(entry)) {
			throw new IllegalArgumentException("Page width[" + page +
					"] is not a multiple of entry [" + entry + "]");
		}
		this.entryWidth = entry;
		this.pageWidth = page;
	}

	public Granularity getPageWidth() {
		return pageWidth;
	}
	
	public Granularity getEntryWidth() {
		return entryWidth;
	}

	@Override
	public String toString() {
		return String.valueOf(getPageWidth());
	}

	public PageIndex getIndexAtTime(Time t) {
		if (!t.alignsOnGranularity(pageWidth)) {
			throw new IllegalArgumentException("Time " +  t + " does not align on pageWidth=" + pageWidth);
		}
		// Example: with a one-hour page and one-minute entries, time 3h gives offset 3 and 60
		// entries per page.
		long pageOffset = t.divideBy(pageWidth);
		int entriesPerPage = (int) pageWidth.divideBy(entryWidth);
		return new PageIndex(pageOffset, pageWidth.getNanos(), entriesPerPage);
	}

	public int getEntriesPerPage() {
		return (int) pageWidth.divideBy(entryWidth);
	}
}
