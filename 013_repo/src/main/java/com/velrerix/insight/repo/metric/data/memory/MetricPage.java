package com.velrerix.insight.repo.metric.data.memory;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCellValue;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This base class holds a page of compacted MetricValues. Subclasses need to provide the
 * underlying data types in the page.
 *
 * These pages are not copied from stored locations on getValue, but rather a copy-reference
 * is returned to avoid expensive deep copies on every getValue.  The metric interval containers
 * should never modify pages directly from the Region, but rather via a copy-on-write strategy.
 *
 */
public abstract class MetricPage<T extends MetricValue<?>> implements DataSerializable {
    /**
     * Written by subclasses through toData and checked on read; changing it makes previously
     * stored pages unreadable.
     */
    private static final long serialVersionUID = 4927160098976557089L;
    private Granularity entryGran;
    private Time start;
    private int nElems;

    /** For GemFire deserialization */
    MetricPage() {
    }

    /**
     * Copies only the header fields; subclasses copy their own value storage.
     */
    MetricPage(MetricPage<?> clone) {
        entryGran = clone.entryGran;
        start = clone.start;
        nElems = clone.nElems;
    }

    MetricPage(Granularity granularity, Time startTime, int numOfElements) {
        entryGran = granularity;
        start = startTime;
        nElems = numOfElements;
    }

    public abstract MetricPage<?> cloneFully();

    public Granularity getEntryGranularity() {
        return entryGran;
    }

    public Time getStart() {
        return start;
    }

    public int size() {
        return nElems;
    }

    public T getValue(Time time) {
        int slot = getSlotAtTime(time);
        return getValueForSlot(slot, time);
    }

    /**
     * Retrieve an element from the page at a given slot number.
     *
     * @param slot number of element to retrieve
     * @param time to build the metric value from
     * @return metric value at the given time
     */
    abstract T getValueForSlot(int slot, Time time);

    abstract void setValue(InsightCCellValue value);

    /** Write a value of the correct class into this page.
     * @param val The MetricValue to set, which should already have the appropriate uid and coordinate.
     */
    public void setValue(T val) {
        Time valStart = val.getRange().getStartTime();
        assertTimeIsAligned(valStart);
        int slot = getSlotAtTime(valStart);
        // Slots run from 0 to size()-1; a time before start gives a negative slot and is rejected
        // here.
        if (slot<0 || slot>=size()) {
            throw new ArrayIndexOutOfBoundsException(slot);
        }

        setValueForSlot(slot, val);
    }

    protected abstract void setValueForSlot(int slot, T val);

    public void setValueToEmpty(Time t) {
        assertTimeIsAligned(t);
        int slotNumber = getSlotAtTime(t);
        if (slotNumber<0 || slotNumber>=size()) {
            throw new ArrayIndexOutOfBoundsException(slotNumber);
        }
        setEmptyValueForSlot(slotNumber);
    }

    protected abstract void setEmptyValueForSlot(int slotNumber);

    void assertTimeIsAligned(Time time) {
        // Times must fall exactly on a slot boundary, otherwise the integer division in
        // getSlotAtTime would silently round down.
        if (!time.alignsOnGranularity(entryGran)) {
            throw new IllegalArgumentException("Time [" + time + "] does not align on entryGran=" + entryGran);
        }
    }

    int getSlotAtTime(Time time) {
        assertTimeIsAligned(time);
        // Slot is the offset from page start in units of the granularity, e.g. start 0,
        // granularity 60s, time 180s gives slot 3.
        int res = (int)((time.getNanos() - start.getNanos())/entryGran.getNanos());
        return res;
    }

    protected void toData(long serialVersion, DataOutput dataOutput) throws IOException {
        // Field order must match fromData exactly: version, granularity nanos, start nanos,
        // element count.
        dataOutput.writeLong(serialVersion);
        dataOutput.writeLong(entryGran.getNanos());
        dataOutput.writeLong(start.getNanos());
        dataOutput.writeInt(nElems);
    }

    protected void fromData(long expectedSerial, DataInput dataInput) throws IOException {
        GemfireUtil.readVersionAndAssertEquals(dataInput, expectedSerial);
        entryGran = Granularity.inNanos(dataInput.readLong());
        start = Time.inNanos(dataInput.readLong());
        nElems = dataInput.readInt();
    }

    /** Set the value of this page from the given cell.
     * @param time The time of the cell
     * @param cell The value of the cell in this page.
     */
    public void setValue(Time time, CCell cell) {
        if (cell.hasValue()) {
            setValue((InsightCCellValue)cell.getValue());
        }
        else {
            // An empty cell clears the slot so a stale value cannot remain at that time.
            setValueToEmpty(time); // fall back to explicitly set empty
        }
    }
}
