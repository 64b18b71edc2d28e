package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCellRawAccess;
import com.velrerix.insight.repo.chronur.cdata.CCellValueMerger;
import com.velrerix.insight.repo.metric.MetricDataStore;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides access to {@link CCell}s in the underlying {@link MetricDataStore}
 *
 */
@InsightComponent
public class InsightCCellRawAccess implements CCellRawAccess {
	private MetricDataStore dataStore;

	@Autowired
	public InsightCCellRawAccess(MetricDataStore dataStore) {
		this.dataStore = dataStore;
	}

	@Override
	public CCell getCell(CAddress address) {
		// Every address passed in must be an InsightCAddressWithTime; any other CAddress causes a
		// ClassCastException.
		return dataStore.get((InsightCAddressWithTime) address);
	}

	void setCell(InsightCAddressWithTime addr, CCell cell) {
		dataStore.put(addr, cell);
	}

	/**
	 * Merges the incoming leaf cell value with the existing cell value (or just stores it if no value already exists)
	 *
	 * @param addr
	 *            The address to store to
	 * @param newValue
	 *            Cell value to merge into the cell. If no cell value exists then just stores the cell passed in.
	 */
	public void mergeLeafCell(InsightCAddressWithTime addr, InsightCCellValue newValue) {
		// Only leaf cells, at the smallest time granularity, may be written here. Coarser cells
		// are left to the roll-up access.
		CCellValueMerger merger = addr.getValueMergerForTime();
		if (!addr.getTime().isSmallestGranularity()) {
			throw new IllegalStateException("Updating non leaf leaf: " + addr);
		}

		// The read and the later write are separate store calls, so concurrent merges to one
		// address need outside locking.
		CCell existing = dataStore.get(addr);
		CCell newCell = new CCell(newValue);

		if (existing == null) {
			dataStore.put(addr, newCell);
		} else {
			// The new cell is passed first and the existing cell second; the merger may treat the
			// two in different ways.
			CCell merged = merger.merge(newCell, existing);
			dataStore.put(addr, merged);
		}
	}

}
