package com.velrerix.insight.util.boxplot;

import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Boxes over a time range, in the order they were added.
 */
public class BoxPlot {
	private final TimeRange range;
	private final List<Box> boxes = new ArrayList<Box>();

	public BoxPlot(TimeRange range) {
		this.range = range;
	}

	public TimeRange getRange() {
		return range;
	}

	public void addBox(Box box) {
		boxes.add(box);
	}

	/**
	 * The live list: changes made through it change this plot.
	 */
	public List<Box> getBoxes() {
		return boxes;
	}
}
