/*
 * Adapts one cube address to the MetricData interface, sending reads and writes to the cube
 * manager. Box plots are built from segmented values, with one box per value made by the
 * subclass's createBoxForValue. A read-only adapter still serves reads but logs a warning for
 * writes and discards them.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.util.stats.BoxPlotDefinition;
import com.velrerix.insight.util.boxplot.Box;
import com.velrerix.insight.util.boxplot.BoxPlot;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource key is used only in the read-only warning; the address alone decides which cells
 * are read and written.
 */
public abstract class MetricDataAdapter<T extends MetricValue<?>> implements MetricData {
    protected final Logger	log=LoggerFactory.getLogger(getClass());

    private MetricDataType type;
    private InsightCCubeManager	ccubeMan;
    private InsightCAddress addr;
    private ResourceKey resource;
    private boolean readOnly;

    protected MetricDataAdapter() {
        super();
    }

    protected MetricDataAdapter(MetricDataType type, InsightCCubeManager ccubeMan,
            InsightCAddress addr, ResourceKey resource, boolean readOnly) {
        this.type = type;
        this.addr = addr;
        this.ccubeMan = ccubeMan;
        this.resource = resource;
        this.readOnly = readOnly;
    }

    @Override
    public BoxPlot getBoxPlot(BoxPlotDefinition def) {
        TimeRange defRange=def.getRange();
        // The number of boxes is passed as the segment count, and the plot gets one box per value
        // returned, in the order returned.
        List<T> vals=getSegmentedValues(def.getRange(), def.getNumBoxes());
        BoxPlot res=new BoxPlot(defRange);
        for(T val : vals) {
            res.addBox(createBoxForValue(val));
        }
        return res;
    }

    public List<T> getSegmentedValues(TimeRange range, int numValues) {
        return ccubeMan.getSegmentedValues(addr, range, numValues);
    }

    public T getRollupValue(TimeRange range) {
        return ccubeMan.getSingleDataValue(addr, range);
    }

    public void addValues(Collection<T> values) {
    	// A read-only adapter returns without calling the manager, so nothing is stored and no
    	// stats are harvested for that call.
    	if (this.readOnly) {
    		log.warn("Ignoring addValues for resource [" + this.resource + "] (read-only)");
    		return;
    	}
    	
        this.ccubeMan.updateCells(this.addr, values);
    }

    protected abstract Box createBoxForValue(T value);

    @Override
    public MetricDataType getType() {
        return type;
    }
}
