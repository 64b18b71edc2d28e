/*
 * Keeps a cube's dimensions in an in-memory list and hands cell reads to a pluggable roll-up
 * access object. Dimensions are added one at a time with a uniqueness check on their key, and
 * lookups scan the list in insertion order. Cell reads go to whatever access object is current,
 * which starts as a null implementation until setCellAccess replaces it. Identity, hashing and
 * equality rest on the cube key alone.
 */
package com.velrerix.insight.repo.chronur.ccube.memory;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCellRollUpAccess;
import com.velrerix.insight.repo.chronur.ccube.CCube;
import com.velrerix.insight.repo.chronur.ccube.CCubeKey;
import com.velrerix.insight.repo.chronur.ccube.CCubeQueryContext;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.DuplicateObjectException;
import com.velrerix.insight.repo.chronur.ccube.NullCCellRollUpAccess;
import com.velrerix.insight.repo.chronur.ccube.SimpleCAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoryCCube implements CCube {
	/**
	 * Single monitor guarding both the dimension list and the cell access reference.
	 */
	private final Object LOCK=new Object();

	private CCubeKey key;
	private List<CDimension>	dimensions;
	private CCellRollUpAccess	cellAccess;

	public MemoryCCube (CCubeKey cubeKey) {
		dimensions=new ArrayList<>();
		key = cubeKey;
		cellAccess = new NullCCellRollUpAccess();
	}

	@Override
	public void addDimension(CDimension dim) {
		synchronized(LOCK) {
			// The lookup and the add run under one hold of LOCK (getDimensionByKey re-enters the
			// same monitor), so two threads cannot both add the same key.
			if (getDimensionByKey(dim.getKey()) != null)
				throw new DuplicateObjectException("Dimension ["+dim.getKey()+"] already exists");

			dimensions.add(dim);
		}
	}

	@Override
	public void setCellAccess(CCellRollUpAccess cellRollupAccess) {
		synchronized(LOCK) {
			cellAccess = cellRollupAccess;
		}
	}

	@Override
	public CCellRollUpAccess getCellAccess() {
		synchronized(LOCK) {
			return cellAccess;
		}
	}

	@Override
	public CDimension getDimensionByKey(CDimensionKey dimensionKey) {
		synchronized(LOCK) {
			for (CDimension dim : dimensions) {
				if (dim.getKey().equals(dimensionKey))
					return dim;
			}

			return null;
		}
	}

	@Override
	public List<CDimension> getDimensions() {
		// Returns a fresh list, so callers adding or removing entries do not change the cube.
		return new ArrayList<CDimension>(dimensions);
	}

	@Override
	public CCubeKey getKey() {
		return key;
	}

	@Override
	public CCell getCell (CAddress address) {
		// Shorthand for a read with the full query context.
		return getCell(address, CCubeQueryContext.FULL_CONTEXT);
	}

	@Override
	public CCell getCell (CAddress address, CCubeQueryContext context) {
		return cellAccess.getCell(address, context);
	}

	@Override
	public CAddress address(CMember... members) {
		return SimpleCAddress.fromMembers(this, Arrays.asList(members));
	}

	@Override
	public String toString() {
		return "CCube[" + key + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false; // Note - no point comparing elements as types are different
		}
		MemoryCCube other = (MemoryCCube) obj;
		// Two cubes are equal when their keys are equal, whatever their dimensions or cell access.
		return key.equals(other.key);
	}
}
