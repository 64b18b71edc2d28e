/*
 * Creates FuzzyTimeRangeExpanderImpl instances from the cube's structure factory. Each
 * makeExpander call freezes the rollup structure again, so an expander works on the structure as
 * it was when that expander was created.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class FuzzyTimeRangeExpanderFactory {
	private FrozenRollUpStructureFactory factory;

	
	@Autowired
	public FuzzyTimeRangeExpanderFactory(final InsightCCube cube) {
		this.factory = cube.getStructureFactory();
	}
	
	public FuzzyTimeRangeExpander makeExpander() {
		return new FuzzyTimeRangeExpanderImpl(factory.getStructure());
	}
}
