/*
 * Merges two cube cells by running the given MetricCalculator over both of their values, across
 * the range of the time member this merger was built for. When either cell lacks a value, the new
 * cell is returned unchanged, so a new cell without a value replaces an existing value. Both cells
 * must be non-null, and any values they hold are cast to InsightCCellValue.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.cdata.CCellValueMerger;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;

import java.util.Arrays;

import org.springframework.util.Assert;

/**
 * Use a calculator to merge values
 */
public class CalculatorCCellValueMerger implements CCellValueMerger {
	private final TimeMember timeMember;
	private final MetricCalculator<MetricValue> calc;
	
	public CalculatorCCellValueMerger(TimeMember cellTimeMember, MetricCalculator<MetricValue> calculator) {
		this.timeMember = cellTimeMember;
		this.calc = calculator;
	}

	public CCell merge(CCell newCell, CCell existingCell) {
		Assert.notNull(newCell);
		Assert.notNull(existingCell);
		if (existingCell.hasValue() && newCell.hasValue()) {
			MetricValue newVal = ((InsightCCellValue) newCell.getValue()).getValue();
			MetricValue existingVal = ((InsightCCellValue) existingCell.getValue()).getValue();

			// The new value comes first in the list and the existing value second; the merged
			// result covers the whole range of the cell's time member.
			MetricValue mergedVal = calc.calculateFromValues(timeMember.getRange(), Arrays.asList(newVal, existingVal));

			return new CCell(new InsightCCellValue(mergedVal));
		} else {
			return newCell;
		}
	}
}
