/*
 * Metric page that keeps a full gauge value per time slot, with null marking an empty slot. On
 * serialization it compacts the slots: it writes the total slot count, then only the non-null
 * slots, each tagged with its index and followed by its histogram bins. fromData rebuilds a
 * full-length list from this layout, with the unlisted slots null.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.histogram.IndexedBin;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.histogram.SparseHistogram;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCellValue;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GaugeMetricPage extends MetricPage<GaugeMetricValue> {

	private static final long serialVersionUID = 6201328119519094505L;

	private List<GaugeMetricValue> slots;

	public GaugeMetricPage() {
		super();
	}

	public GaugeMetricPage(Granularity entryGran, Time pageStart, int nElems) {
		super(entryGran, pageStart, nElems);
		// Arrays.asList gives a fixed-size list filled with nulls, so set works but add or remove
		// would throw.
		this.slots = Arrays.asList(new GaugeMetricValue[nElems]);
	}

	public GaugeMetricPage(GaugeMetricPage copy) {
		super(copy);
		// Builds a new list but shares the GaugeMetricValue objects, so replacing a slot in the
		// clone leaves the source unchanged.
		this.slots = new ArrayList<GaugeMetricValue>(copy.slots);

	}

	@Override
	public GaugeMetricPage cloneFully() {
		return new GaugeMetricPage(this);
	}

	@Override
	public int size() {
		return slots.size();
	}

	@Override
	GaugeMetricValue getValueForSlot(int slot, Time slotStartTime) {
		// Unlike the counter page, an empty slot returns null here.
		return slots.get(slot);
	}

	@Override
	void setValue(InsightCCellValue cell) {
		setValue((GaugeMetricValue) cell.getValue());

	}

	@Override
	protected void setValueForSlot(int slot, GaugeMetricValue val) {
		slots.set(slot, val);
	}

	@Override
	protected void setEmptyValueForSlot(int slot) {
		slots.set(slot, null);
	}

	public void toData(DataOutput dataOutput) throws IOException {
		super.toData(serialVersionUID, dataOutput);

		// The total slot count lets the reader size the full array before it reads the sparse
		// entries.
		dataOutput.writeInt(slots.size());

		// compact the slots as we write them out
		int usedSlots = 0;

		for (GaugeMetricValue v : slots) {
			if (v != null) {
				usedSlots++;
			}
		}

		// The first pass counts the non-null slots so the reader knows how many entries follow.
		dataOutput.writeInt(usedSlots);

		// idx starts at -1 and rises before the null check, so it stays equal to the slot position
		// even when slots are skipped.
		int idx = -1;
		for (GaugeMetricValue v : slots) {
			idx++;
			if (v == null) {
				continue;
			}

			dataOutput.writeInt(idx);
			dataOutput.writeDouble(v.getMin());
			dataOutput.writeDouble(v.getMax());
			dataOutput.writeLong(v.getN());
			dataOutput.writeDouble(v.getSum());
			dataOutput.writeDouble(v.getSumOfSquares());
			// Only the range start is written; the end is rebuilt from the entry granularity on
			// read.
			dataOutput.writeLong(v.getRange().getStart());

			SparseHistogram histo = v.getHistogram();
			// The histogram goes out as a bin count followed by (bin number, count) pairs.
			dataOutput.writeInt(histo.getBins().size());
			for (IndexedBin bin : histo.getBins()) {
				dataOutput.writeInt(bin.getBinNumber());
				dataOutput.writeLong(bin.getCount());
			}
		}
	}

	public void fromData(DataInput dataInput) throws IOException {
		super.fromData(serialVersionUID, dataInput);

		int numSlots = dataInput.readInt();
		GaugeMetricValue[] slots = new GaugeMetricValue[numSlots];
		int usedSlots = dataInput.readInt();
		for (int i = 0; i < usedSlots; i++) {
			int slotIdx = dataInput.readInt();
			double min = dataInput.readDouble();
			double max = dataInput.readDouble();
			long n = dataInput.readLong();
			double sum = dataInput.readDouble();
			double sumOfSquares = dataInput.readDouble();
			long rangeStart = dataInput.readLong();
			// Rebuilds the end the same way getValueForSlot ranges work elsewhere; with 10 second
			// entries, the end is start + 10,000,000,000 ns.
			long rangeEnd = rangeStart + getEntryGranularity().getNanos();

			int numBins = dataInput.readInt();
			List<IndexedBin> bins = new ArrayList<IndexedBin>(numBins);
			for (int b = 0; b < numBins; b++) {
				bins.add(new IndexedBin(dataInput.readInt(), dataInput.readLong()));
			}

			// The histogram definition is not serialized; every rebuilt histogram uses the
			// InsightGaugeHistogramDefinition singleton.
			slots[slotIdx] = new GaugeMetricValue(TimeRange.nanoTimeRange(rangeStart, rangeEnd),
					min, max, n, sum, sumOfSquares, new SparseHistogram(
							InsightGaugeHistogramDefinition.getInstance(), bins));
		}

		// Wrapping the array with Arrays.asList keeps the list fixed-size, as the constructor
		// makes it.
		this.slots = Arrays.asList(slots);
	}

}
