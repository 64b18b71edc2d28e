package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.chronur.ccube.CCellReducer;
import com.velrerix.insight.repo.chronur.ccube.SimpleCCellRollUpAccess;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Simple roll-up access implementation that uses the {@link InsightCCellRawAccess} as its data source and the given
 * {@link CCellReducer} to roll up cells.
 * 
 * 
 */
@InsightComponent
public class InsightCCellRollUpAccess extends SimpleCCellRollUpAccess {
	@Autowired
	public InsightCCellRollUpAccess(InsightCCellRawAccess rawAccess, CCellReducer reducer) {
		// Raw cells come from the Insight store, and the reducer combines them into roll-up cells.
		super(rawAccess, reducer);
	}
}
