/*
 * Stores cells in a map keyed by each address's key, with writes and lookups taken under one lock.
 * A write to an empty slot stores the new cell as is, and a write to an occupied slot stores
 * whatever the supplied merger returns. Reads turn a missing entry into CCell.NO_VALUE instead of
 * null.
 */
package com.velrerix.insight.repo.chronur.cdata.memory;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CAddressKey;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.cdata.CCellRepo;
import com.velrerix.insight.repo.chronur.cdata.CCellValueMerger;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class MemoryCCellRepo implements CCellRepo {
	private final Object LOCK=new Object();

	private Map<CAddressKey,CCell>	cells;

	public MemoryCCellRepo() {
		this(new HashMap<CAddressKey,CCell>());
	}

	public MemoryCCellRepo (Map<CAddressKey,CCell>	cellsMap) {
		cells = cellsMap;
	}

	@Override
	public void updateCell(CAddress addr, CCell newVal, CCellValueMerger merger) {
		// Spring's Assert.notNull throws IllegalArgumentException, so a null argument fails before
		// the map is touched.
		Assert.notNull(addr);
		Assert.notNull(newVal);
		Assert.notNull(merger);

		CAddressKey	key = addr.getKey();
		synchronized(LOCK) {
			CCell	existing = cells.get(key);
			if (existing == null)
				cells.put(key, newVal);
			else {
				CCell merged = merger.merge(newVal, existing);
				cells.put(key, merged);
			}
		}
	}

	@Override
	public CCell findCell(CAddress addr) {
		CAddressKey	key = addr.getKey();
		synchronized(LOCK) {
			CCell res = cells.get(key);
			if (res == null)
				return CCell.NO_VALUE;
			else
				return res;
		}
	}

	public void clear() {
		synchronized(LOCK) {
			cells.clear();
		}
	}

	public long getSize() {
		return cells.size();
	}
}
