/*
 * Metric page that keeps one double count per time slot in a primitive array, implementing the
 * slot hooks of MetricPage. Serialization writes the base header and then the array, and reads
 * them back in that order.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.gemstone.gemfire.DataSerializer;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCellValue;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CounterMetricPage extends MetricPage<CounterMetricValue> {

	private static final long serialVersionUID = 4586141907436272563L;

	private double[] slots;

	public CounterMetricPage() {
		super();
	}

	/**
	 * Java zero-fills the array, so every slot reads as a count of 0 until it is set.
	 */
	public CounterMetricPage(Granularity entryGran, Time startTime, int nElems) {
		super(entryGran, startTime, nElems);
		this.slots = new double[nElems];
	}

	/**
	 * Copies the array itself, so writing to the clone's slots leaves the source page unchanged.
	 */
	public CounterMetricPage(CounterMetricPage copy) {
		super(copy);
		this.slots = new double[copy.slots.length];
		System.arraycopy(copy.slots, 0, slots, 0, copy.slots.length);

	}

	@Override
	public int size() {
		return slots.length;
	}

	@Override
	CounterMetricValue getValueForSlot(int slot, Time slotStartTime) {
		double count = slots[slot];
		return new CounterMetricValue(TimeRange.nanoTimeRange(slotStartTime.getNanos(), slotStartTime.getNanos() + getEntryGranularity().getNanos()), count);
	}

	@Override
	void setValue(InsightCCellValue cell) {
		// The cast throws ClassCastException if the cell holds a non-counter value.
		setValue((CounterMetricValue) cell.getValue());

	}

	@Override
	protected void setValueForSlot(int slot, CounterMetricValue val) {
		slots[slot] = val.getValue();
	}

	@Override
	protected void setEmptyValueForSlot(int slot) {
		// An empty slot and a slot holding a zero count look the same.
		slots[slot] = 0;
	}

	/**
	 * The base page data goes first; fromData reads in the same order before it replaces slots.
	 */
	public void toData(DataOutput dataOutput) throws IOException {
		super.toData(serialVersionUID, dataOutput);
		DataSerializer.writeDoubleArray(slots, dataOutput);

	}

	public void fromData(DataInput dataInput) throws IOException {
		super.fromData(serialVersionUID, dataInput);
		slots = DataSerializer.readDoubleArray(dataInput);
	}

	@Override
	public CounterMetricPage cloneFully() {
		return new CounterMetricPage(this);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getStart()).append(" [");
		for (int i = 0; i < slots.length; i++) {
			b.append(slots[i]);
			if (i != slots.length - 1) {
				b.append(",");
			}
		}
		b.append("]");
		return b.toString();
	}
}
