/*
 * Static helper, never instantiated, that derives cube dimensions from members.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.ArrayList;
import java.util.List;

public class CCubeUtil {
	private CCubeUtil() {
		// prevent instantiation
	}

	/**
	 * Returns one dimension per member in the same order, keeping duplicates.
	 */
	public static List<CDimension> getDimensions(List<CMember> members) {
		List<CDimension> res = new ArrayList<CDimension>(members.size());
		for (CMember mem : members) {
			res.add(mem.getDimension());
		}
		
		return res;
	}
}
