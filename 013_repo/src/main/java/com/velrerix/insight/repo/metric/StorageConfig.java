/*
 * Holds the roll-up layer structure, the page definition for each granularity and the number of
 * pages per layer. At construction it checks every layer against the page rules, so an invalid
 * combination never yields a StorageConfig.
 */
package com.velrerix.insight.repo.metric;

import com.velrerix.insight.metric.GranularityLayer;
import com.velrerix.insight.metric.RollUpStructure;
import com.velrerix.insight.repo.metric.data.page.PageDefinition;
import com.velrerix.insight.repo.metric.data.page.PageDefinitions;
import com.velrerix.insight.util.time.Granularity;

public class StorageConfig {

    private final RollUpStructure struct;
    private final PageDefinitions pageDefs;
    private final int numPagesPerLayer;  
    
    public StorageConfig(final RollUpStructure struct, final PageDefinitions pageDefs, int numPagesPerLayer) {
        this.struct = struct;
        this.pageDefs = pageDefs;
        this.numPagesPerLayer = numPagesPerLayer;
        // Runs last because the check reads all three fields assigned above.
        assertStructureValid();
    }

    
    public int getNumPagesPerLayer() {
        return numPagesPerLayer;
    }
    public RollUpStructure getStructure() {
        return struct;
    }
    
    public PageDefinition getPageDefinition(Granularity gran) {
        return pageDefs.getDefinition(gran);
    }
    
    public PageDefinitions getPageDefinitions() {
        return pageDefs;
    }
        
    
    /**
     * Throw an error if, for any layer, the pages do not cover more than the layer,
     * the number of entries per page is out of range, or the page width is not
     * an even multiple of the layer granularity.
     */
    private void assertStructureValid() {
        
        for (GranularityLayer layer : struct.getLayers()) {
            PageDefinition def = pageDefs.getDefinition(layer.getGranularity());
                    
            Granularity width = def.getPageWidth();
            // The pages must strictly exceed the layer span. A layer spanning 60 minutes with
            // 10-minute pages throws with 6 pages per layer, since 60 is not smaller than 6 times
            // 10, and passes with 7.
            if (!layer.getTotalTime().isSmallerThan(width.times(numPagesPerLayer))) {
                throw new IllegalStateException(width + " times " + numPagesPerLayer + " not bigger than layer " + layer.getGranularity() + " width of " + layer.getTotalTime());
            }

            long entriesPerPage = def.getEntriesPerPage();
            // The accepted range is 3 to 29 entries per page, inclusive, and both bounds are
            // checked for each layer.
            if (entriesPerPage < 3) {
                throw new IllegalStateException("Layer " + layer.getGranularity() + " does not have >= 3 entries per page");
            }
            if (entriesPerPage >= 30) {
                throw new IllegalStateException("Layer " + layer.getGranularity() + " has " + entriesPerPage + "entries per page.  We want < 30");
            }
         
            // The page width must be a whole number of layer steps, for example a 10-minute page
            // over a 5-minute granularity. Otherwise construction fails.
            if (!width.isEvenMultipleOf( layer.getGranularity())) {
                throw new IllegalStateException("Width of page " + width + " for gran=" + layer.getGranularity() + " is not an even multiple of " + layer.getGranularity());
            }
        }
    }
}
