/*
 * Holds granularity layers ordered finest first, and checks on construction that each layer nests
 * inside the next coarser one. The public constructor indexes the layers by granularity, then runs
 * assertStructureIsValid at a fixed reference time. That method applies three checks to each
 * adjacent child/parent pair: the parent granularity aligns on the child's, the parent's total
 * range covers the child's, and the child's range starts and ends on parent boundaries. freeze
 * passes the same list and map, plus a reference time, to a FrozenRollUpStructure.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RollUpStructure
{
    private final List<GranularityLayer> layers;
    private final Map<Granularity,GranularityLayer> layerMap;

    public RollUpStructure(List<GranularityLayer> layersList)
    {
        // Wraps rather than copies, so later changes to layersList still show through this view.
        layers = Collections.unmodifiableList(layersList);
        layerMap = new HashMap<Granularity, GranularityLayer>();
        for (GranularityLayer layer : layersList)
        {
            // If two layers share a granularity, the map keeps only the last one while the list
            // keeps both.
            layerMap.put(layer.getGranularity(), layer);
        }

        // fixed reference time, used only to validate the layer structure
        Time fakeNow = Time.inDays(1000);
        assertStructureIsValid(fakeNow);
    }

    /**
     * Skips validation and uses the given list and map as they are, so callers must pass a
     * consistent pair.
     */
    protected RollUpStructure(List<GranularityLayer> layersList, Map<Granularity, GranularityLayer> layersMap)
    {
        layers = layersList;
        layerMap = layersMap;
    }

    /**
     * Returns null for a granularity that has no layer.
     */
    public GranularityLayer getLayer(Granularity gran)
    {
        return layerMap.get(gran);
    }

    public void assertStructureIsValid(Time at)
    {
        assertGranularitiesAreNested();
        assertLayerTimeEncapsulatesChild(at);
        assertNoCellHasPartialChildren(at);
    }

    private void assertGranularitiesAreNested()
    {
        // Starts at 1 so each layer is compared with its predecessor; a structure with zero or one
        // layer passes all three checks.
        for (int i = 1; i < layers.size(); i++)
        {
            Granularity prev = layers.get(i - 1).getGranularity();
            Granularity cur = layers.get(i).getGranularity();
            if (!cur.alignsOnGranularity(prev))
            {
                throw new IllegalArgumentException("Granularity [" + cur + "] is not a multiple of [" + prev + "]");
            }
        }
    }

    void assertLayerTimeEncapsulatesChild(Time now)
    {
        for (int i = 1; i < layers.size(); i++)
        {
            TimeRange prev = layers.get(i - 1).getTotalRange(now);
            TimeRange cur = layers.get(i).getTotalRange(now);
            if (!cur.containsOrAlignsWith(prev))
            {
                throw new IllegalArgumentException("Granularity [" + layers.get(i).getGranularity() + "] does not encapsulate the time of [" + layers.get(i - 1).getGranularity() + "]:  " + "cur=" + cur + "     prev=" + prev);
            }
        }
    }

    void assertNoCellHasPartialChildren(Time now)
    {
        for (int i = 1; i < layers.size(); i++)
        {
            GranularityLayer childLayer = layers.get(i - 1);
            TimeRange prev = childLayer.getTotalRange(now);
            Granularity curGran = layers.get(i).getGranularity();
            // Both ends of the child's total range must fall on parent-cell boundaries, so no
            // parent cell covers only part of its children.
            if (!prev.getStartTime().alignsOnGranularity(curGran))
            {
                throw new IllegalArgumentException("Granularity [" + childLayer.getGranularity() + "] starts at time [" + prev.getStartTime() + " which does not align on parent granularity [" + curGran + "]");
            }
            if (!prev.getEndTime().alignsOnGranularity(curGran))
            {
                throw new IllegalArgumentException("Granularity [" + childLayer.getGranularity() + "] ends at time [" + prev.getEndTime() + " which does not align on parent granularity [" + curGran + "]");
            }
        }
    }

    public List<GranularityLayer> getLayers()
    {
        return layers;
    }

    public Iterable<GranularityLayer> layersAscending()
    {
        return layers;
    }

    @Override
    public String toString()
    {
        return layers.toString();
    }

    /**
     * "Snapshot-ize" this structure.
     * @return a FrozenRollUpStructure with this structure's layers,
     * associated with the given reference time.
     */
    public FrozenRollUpStructure freeze(Time time)
    {
        return new FrozenRollUpStructure(layers, layerMap, time);
    }
}
