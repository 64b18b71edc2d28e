/*
 * Identifies one page of a layer by its offset, counted in page widths from time zero, together
 * with the page width in nanoseconds and its entry count. The page's start, end and entry
 * granularity are derived from these three values. It is written and read through GemFire's
 * DataSerializable, either with a leading version number or inline without one.
 */
package com.velrerix.insight.repo.metric.data.page;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

public class PageIndex implements DataSerializable {

    private static final long serialVersionUID = -5818671536864689540L;

	private long pageOffset;
	
	private long pageWidthNanos;
	
	private int entriesPerPage;
	
	/**
	 * Needed by deserialization, which fills every field in fromData.
	 */
	public PageIndex() {
		//Default constructor
	}

	public PageIndex(long offset, long width, int numEntriesPerPage) {
		this.pageOffset = offset;
		this.pageWidthNanos = width;
		this.entriesPerPage = numEntriesPerPage;
	}

	public long getOffset() {
		return pageOffset;
	}
	
	public Granularity getPageWidth() {
		return Granularity.inNanos(pageWidthNanos);
	}

	public int getEntriesPerPage() {
		return entriesPerPage;
	}

	public Granularity getEntryGranularity() {
		// Page width divided by entry count: a one-hour page of 60 entries gives a one-minute
		// granularity.
		return Granularity.inNanos(pageWidthNanos / entriesPerPage);
	}
	
	public Time getPageStartTime() {
		// Example: offset 3 with a one-hour width spans 3h to 4h, and the end equals the next
		// page's start.
		return Time.inNanos(pageOffset * pageWidthNanos);
	}

	public Time getPageEndTime() {
		return Time.inNanos((pageOffset + 1) * pageWidthNanos);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("offset=").append(getOffset())
				.append(";").append("width=").append(pageWidthNanos)
				.append(";").append("entriesPerPage=").append(entriesPerPage);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageIndex pageIndex = (PageIndex) obj;
		// entriesPerPage is not compared, so two indexes with the same offset and width are equal
		// whatever their entry counts; hashCode uses the same two fields.
		return pageWidthNanos == pageIndex.pageWidthNanos && pageOffset == pageIndex.pageOffset;
	}

	@Override
	public int hashCode() {
		int result = MathUtil.hashValue(pageOffset);
		result = 31 * result + MathUtil.hashValue(pageWidthNanos);
		return result;
	}

	/*
	 * @see com.gemstone.gemfire.DataSerializable#toData(java.io.DataOutput)
	 */
	@Override
	public void toData(DataOutput dataOutput) throws IOException {
		// This version header is checked by fromData; after it come two longs and an int, in the
		// order fromData reads them.
		dataOutput.writeLong(serialVersionUID);
		toDataInline_version1(dataOutput);
	}

	/**
	 * Writes the fields with no version header; fromDataInline_version1 reads this layout back.
	 */
	public void toDataInline_version1(DataOutput dataOutput) throws IOException {
		dataOutput.writeLong(pageOffset);
		dataOutput.writeLong(pageWidthNanos);
		dataOutput.writeInt(entriesPerPage);
	}

	/*
	 * @see com.gemstone.gemfire.DataSerializable#fromData(java.io.DataInput)
	 */
	@Override
	public void fromData(DataInput dataInput) throws IOException {
		// Must match the value toData wrote before the fields are read.
		GemfireUtil.readVersionAndAssertEquals(dataInput, serialVersionUID);
		pageOffset = dataInput.readLong();
		pageWidthNanos = dataInput.readLong();
		entriesPerPage = dataInput.readInt();
	}

	public static PageIndex fromDataInline_version1(DataInput dataInput) throws IOException {
		long pageOffset = dataInput.readLong();
		long pageWidth = dataInput.readLong();
		int entriesPerPage = dataInput.readInt();
		return new PageIndex(pageOffset, pageWidth, entriesPerPage);
	}

	public static class TimeAscendingComparator implements Comparator<PageIndex> {

		public static TimeAscendingComparator INSTANCE = new TimeAscendingComparator();

		@Override
		public int compare(PageIndex o1, PageIndex o2) {
			// Orders by page end time, so pages of different widths are compared by where they
			// end.
			return o1.getPageEndTime().compareTo(o2.getPageEndTime());
		}
	}
}
