package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.metric.GranularityLayer;
import com.velrerix.insight.util.time.FuzzyTimeRange;
import com.velrerix.insight.util.time.Granularity;

@InsightComponent
public class TimeRangeSplitterFactory {
    public TimeRangeSplitterFactory() {
        super();
    }
    
    /**
     * Creates the proper splitter, given the desired number of cells.
     * 
     * @param struct
     * @param range
     * @param minCells
     * @return the proper splitter corresponding to the given number of cells
     */
    public TimeRangeSplitter makeSplitter(FrozenRollUpStructure struct, FuzzyTimeRange range, int minCells) {
        GranularityLayer smallestLayer = findSmallestUsableLayer(struct, range, minCells);
        return new TimeRangeSplitter(struct, smallestLayer.getGranularity());
    }
    
    
    /**
     * Picks the largest layer whose granularity is no bigger than duration/minCells. For example,
     * a 60 minute range with minCells 12 requires 5 minutes, so a 1, 5, 15 minute structure yields
     * the 5 minute layer. This assumes getLayers is ordered smallest first.
     */
    public GranularityLayer findSmallestUsableLayer(FrozenRollUpStructure struct, FuzzyTimeRange range, int minCells) {
        // Integer division; minCells of zero throws ArithmeticException.
        Granularity requiredGran = Granularity.inNanos(range.getIn().getDuration()/minCells);
        GranularityLayer useLayer = null;
        for (GranularityLayer layer: struct.getLayers()) {
            Granularity layerGran = layer.getGranularity();
            if (layerGran.isBiggerThan(requiredGran)) {
                break;
            }
            
            useLayer = layer;
        }
        
        // use lowest if the range is too small
        if (useLayer == null) {
            return struct.getLayers().get(0);
        }
        
        return useLayer;
    }
}
