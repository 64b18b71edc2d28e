/*
 * Fixes a RollUpStructure at one instant by wrapping each granularity layer in a
 * FrozenGranularityLayer that evaluates its total range at that time. Layers are chained during
 * construction, each taking the previously built one as its child, so the order of getLayers
 * decides the parent and child links. Frozen layers are looked up by granularity, and unknown
 * granularities throw.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a {@link RollUpStructure} with a defined "now" time.  At this point in time, the granularity layers should all know
 * during what TimeRanges they are acceptable.
 */
public class FrozenRollUpStructure extends RollUpStructure {
    private final Time time;
    private Map<Granularity, FrozenGranularityLayer> frozenLayers;
    private List<FrozenGranularityLayer> layersAscending;
    private List<FrozenGranularityLayer> layersDescending;


    public FrozenRollUpStructure(List<GranularityLayer> layers, Time timestamp) {
        super(layers);
        time = timestamp;
        // Must run after time is assigned, since every frozen layer captures it.
        initFrozenLayers();
    }

    FrozenRollUpStructure(List<GranularityLayer> layers, Map<Granularity, GranularityLayer> layerMap, Time timestamp) {
        super(layers, layerMap);
        time = timestamp;
        initFrozenLayers();
    }

    public Time getTime() {
        return time;
    }

    private void initFrozenLayers() {
        layersAscending = new ArrayList<FrozenGranularityLayer>();
        // A LinkedList, since each layer is inserted at the front.
        layersDescending = new LinkedList<FrozenGranularityLayer>();
        frozenLayers = new HashMap<Granularity, FrozenGranularityLayer>();
        // each layer gets the previously built layer as its child
        FrozenGranularityLayer child = null;
        for (GranularityLayer layer : getLayers()) {
            // The first layer gets a null child, so its cells never have children.
            FrozenGranularityLayer frozen = new FrozenGranularityLayer(layer, child, time);
            frozenLayers.put(layer.getGranularity(), frozen);
            layersAscending.add(frozen);
            // Inserting at index 0 reverses the order: layers A, B, C give ascending [A, B, C] and
            // descending [C, B, A].
            layersDescending.add(0, frozen);
            child = frozen;
        }
    }

    public boolean containsTimeAtGranularity(Time t, Granularity g) {
        // Throws IllegalArgumentException through getFrozenLayer when g isn't part of this
        // structure.
        return getFrozenLayer(g).getTotalRange().contains(t);
    }

    public FrozenGranularityLayer getFrozenLayer(Granularity gran) {
        FrozenGranularityLayer res = frozenLayers.get(gran);
        if (res == null) {
            throw new IllegalArgumentException("No layer for gran=[" + gran + "]");
        }
        return res;
    }

    public List<FrozenGranularityLayer> getFrozenLayers() {
        // Read-only view in the order the layers were built.
        return Collections.unmodifiableList(layersAscending);
    }
}
