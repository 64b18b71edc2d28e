/*
 * Spreads each metric value's weight over fixed time cells and builds one output value per cell.
 * Both entry points build an AllocationMapping that links each input value to the mutable cells
 * its range touches. Values that touch the same range share one mutable, so their weights add up
 * there. allocate then calls each value's allocateWeighted, and only afterward are the cells read
 * back. Even-split mode returns every segment of the total range, while sparse mode returns only
 * the touched cells, sorted by start.
 */
package com.velrerix.insight.metric.calculator;

import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.metric.MetricValueFactory;
import com.velrerix.insight.metric.MutableMetricValue;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class WeightedMetricValueAllocator<T extends MetricValue> implements MetricValueAllocator<T> {
    private final MetricValueFactory<T> fact;

    /**
     * @param factory factory to use for new value creation
     */
    public WeightedMetricValueAllocator(MetricValueFactory<T> factory) {
        fact = factory;
    }

    @Override
    public List<T> allocate(Collection<T> values, TimeRange totalRange, int numSegments) {
        // Segment length used to rebuild ranges at collection time; a cell is found only if these
        // ranges equal those built in createMapping, otherwise collectContiguous emits an empty
        // value for it.
        Granularity gran = totalRange.getEvenDivision(numSegments);
        // Raw casts let the untyped mapping work on T values, and the collected list is cast back
        // to List<T>.
        AllocationMapping map = new AllocationMapping(fact, (Collection) values, totalRange, numSegments);
        // Must run before collecting, since collection reads the mutable cells' current values.
        map.allocate();
        return (List<T>) (List) map.collectContiguous(totalRange, gran);
    }

    @Override
    public List<T> allocateSparsely(Collection<T> values, Granularity gran) {
        // Cells exist only where some value's aligned range reaches, so gaps between values
        // produce no output.
        AllocationMapping map = new AllocationMapping(fact, (Collection) values, gran);
        map.allocate();
        return (List<T>) (List) map.collect();
    }

    private static class AllocationMapping {
        /**
         * Keyed by identity, so two equal but distinct values are each allocated; each list holds
         * the cells that value's weight goes to.
         */
        private Map<MetricValue, List<MutableMetricValue>> valAllocations;
        /**
         * One mutable per distinct range, shared by all values that touch it, so their weights
         * accumulate there.
         */
        private Map<TimeRange, MutableMetricValue> rangeToMutator;
        private MetricValueFactory fact;

        public AllocationMapping(MetricValueFactory factory, Collection<MetricValue> values, Granularity gran) {
            this(factory, values);
            createMapping(values, gran);
        }
        
        public AllocationMapping(MetricValueFactory factory, Collection<MetricValue> values, TimeRange totalRange, int numSegments) {
            this(factory, values);
            createMapping(values, totalRange, numSegments);
        }
        
        private AllocationMapping(MetricValueFactory factory, Collection<MetricValue> values) {
            fact = factory;
            valAllocations = new IdentityHashMap<MetricValue, List<MutableMetricValue>>(values.size());
            rangeToMutator = new HashMap<TimeRange, MutableMetricValue>();
        }

        /**
         * Creates an allocation mapping for the given granularity. Each
         * input range is augmented to match the {@link TimeRange#augmentToAlignOn(Granularity)}
         * method, and then split into the various segments it overlaps for the given granularity.
         * @param values the values to create a mapping for
         * @param gran the granularity for which to allocate the mapping
         */
        private void createMapping(Collection<MetricValue> values, Granularity gran) {
            for (MetricValue v : values) {
                TimeRange alignedRange = v.getRange().augmentToAlignOn(gran);
                List<MutableMetricValue> valList = new ArrayList<MutableMetricValue>();
                valAllocations.put(v, valList);
                for (TimeRange segment : alignedRange.getSegments(gran)) {
                    MutableMetricValue target = getOrCreateForRange(segment);
                    valList.add(target);
                }
            }
        }

        private void createMapping(Collection<MetricValue> values, TimeRange totalRange, int numSegments) {
            // Segments are the outer loop and values the inner, so each value's cell list follows
            // the order getSegments returns.
            for (TimeRange range : totalRange.getSegments(numSegments)) {
                for (MetricValue v : values) {
                    // A value that overlaps no segment never enters valAllocations and contributes
                    // nothing.
                    if (v.getRange().overlaps(range)) {
                        List<MutableMetricValue> valList = valAllocations.get(v);
                        if (valList == null) {
                            valList = new ArrayList<MutableMetricValue>();
                            valAllocations.put(v, valList);
                        }
                        MutableMetricValue target = getOrCreateForRange(range);
                        valList.add(target);
                    }
                }
            }
        }
        
        private MutableMetricValue getOrCreateForRange(TimeRange range) {
            MutableMetricValue target =
                    rangeToMutator.get(range);
            if (target == null) {
                target = fact.createMutableValue(range);
                rangeToMutator.put(range, target);
            }
            return target;
        }
        
        public void allocate() {
            for (Map.Entry<MetricValue, List<MutableMetricValue>> ent : valAllocations.entrySet()) {
                // Each value decides how to split itself across its cells; identity-map iteration
                // visits values in no fixed order.
                ent.getKey().allocateWeighted(ent.getValue());
            }
        }
        
        public List<MetricValue> collect() {
            List<MetricValue> res = new ArrayList<MetricValue>(rangeToMutator.size());
            for (Map.Entry<TimeRange, MutableMetricValue> ent : rangeToMutator.entrySet()) {
                res.add(ent.getValue().getMetricValue());
            }
            // Sorts because rangeToMutator is a HashMap with no defined iteration order.
            Collections.sort(res, MetricValue.MetricValueStartTimeComparator.INSTANCE);
            return res;
        }
        
        public List<MetricValue> collectContiguous(TimeRange range, Granularity gran) {
            // Output has exactly one entry per segment of range, in getSegments order, whichever
            // cells were filled.
            List<TimeRange> segments = range.getSegments(gran);
            List<MetricValue> res = new ArrayList<MetricValue>(segments.size());
            for (TimeRange r : segments) {
                MutableMetricValue val = rangeToMutator.get(r);
                if (val == null) {
                    // segments without any allocated value get an empty one
                    res.add(fact.createEmptyValue(r));
                } else {
                    res.add(val.getMetricValue());
                }
            }
            return res;
        }
    }
}
