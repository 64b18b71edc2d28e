package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Collects granularity specs and adjusts their times so the resulting RollUpStructure passes its
 * own validation.
 */
public class RollUpStructureBuilder
{
    /**
     * A placeholder end time that build() overwrites for every spec except the first.
     */
    public static final Time END_TIME_AUTO = Time.inNanos(1L);

    private List<GranularitySpec> specs;
    private Granularity maxGranSize;

    public RollUpStructureBuilder()
    {
        specs = new ArrayList<GranularitySpec>();
        maxGranSize = Granularity.inDays(365);
    }

    /**
     * Adds the "next" granularity with a given start time.  The end time is
     * "auto" meaning it is determined by the needs of containing this
     * granularity.  Should only be used AFTER the initial (finest) granularity has
     * been added via {@link #add(Granularity, Time, Time)}
     * @param gran the granularity spec
     * @param startTime the start time to INCLUDE in this granularity
     * from that point forward.  The exclude start time will be determined
     * at build time automatically to be sufficient to include or already
     * excluded points
     */
    public void add(Granularity gran, Time startTime)
    {
        if (specs.isEmpty())
        {
            throw new IllegalArgumentException("Can only add an"
                    + " automatic end-time granularity after the first granularity");
        }
        // Granularities above the current maximum are dropped silently; the maximum in force when
        // add is called is the one that applies.
        if (!gran.isBiggerThan(maxGranSize))
        {
            specs.add(new GranularitySpec(gran, startTime, END_TIME_AUTO));
        }
    }

    /**
     * The "first" granularity has an explicit end time.  This must be
     * used BEFORE any granularities with an automatically determined end time
     * are added.
     */
    public void add(Granularity gran, Time startTime, Time endTime)
    {
        if (!specs.isEmpty())
        {
            throw new IllegalArgumentException("Can only add an "
                    + "end-time granularity for the first granularity");
        }
        specs.add(new GranularitySpec(gran, startTime, endTime));
    }

    /**
     * Any granularities added via {@link #add(Granularity, Time)} that are
     * bigger than this MAX granularity will be discarded.
     * @param maxGranularity the max granularity to keep
     */
    public void discardGranularitiesGreaterThan(Granularity maxGranularity)
    {
        this.maxGranSize = maxGranularity;
    }

    /**
     * Build the structure.
     */
    public RollUpStructure build()
    {
        if (specs.size() < 1)
        {
            throw new IllegalStateException("Attempted to build a "
                    + "structure with < 1 layer");
        }
        // A single spec skips all alignment steps; its layer's parent is twice its own
        // granularity.
        if (specs.size() == 1)
        {
            //hack, fake it into having at least 2 granularities
            return new RollUpStructure(Arrays.asList(makeSingleLayerFromSpec(specs.get(0))));
        }

        // Sorting by granularity puts the finest first, which the steps below rely on, so the
        // explicit-end spec need not be added first in size order.
        Collections.sort(specs);
        // These steps depend on order: the finest range is aligned first, each auto end time is
        // derived from its aligned child, then middle layers are realigned.
        massageFinestSpecToAlignOnParentGranularity();
        massageSpecsWithAutoEndTimes();
        massageSpecsToAlignOnParentGranularities();
        massageLargestSpecToContainChildGranularity();

        //now we have an absolutely final end-time for everything, let's build it
        List<GranularityLayer> layers = new ArrayList<GranularityLayer>();
        for (int i = 0; i < specs.size(); i++)
        {
            GranularitySpec spec = specs.get(i);
            Granularity gran = spec.gran;
            // The last layer has no coarser neighbour, so it uses its own granularity as parent.
            Granularity parentGran = spec.gran;
            if (i != specs.size() - 1)
            {
                //use the parent granularity
                parentGran = specs.get(i + 1).gran;
            }
            // Start and end times are passed as counts of cells, e.g. 3600s divided by 60s gives
            // 60.
            layers.add(new GranularityLayer(gran, parentGran,
                    spec.includeStart.divideBy(gran),
                    spec.excludeStart.divideBy(gran)));
        }

        return new RollUpStructure(layers);
    }

    private GranularityLayer makeSingleLayerFromSpec(GranularitySpec spec)
    {
        Granularity gran = spec.gran;
        // A parent of twice the granularity is enough for the layer to be constructed.
        return new GranularityLayer(gran, gran.times(2),
                spec.includeStart.divideBy(gran),
                spec.excludeStart.divideBy(gran));
    }

    //now we massage the first (finest) granularity so that it aligns
    //on the parent granularity.  Do so upward on the end time and
    //downward on the start time
    private void massageFinestSpecToAlignOnParentGranularity()
    {
        GranularitySpec finestSpec = specs.get(0);
        GranularitySpec parentSpec = specs.get(1);
        finestSpec.includeStart =
                finestSpec.includeStart.alignDownToGranularity(parentSpec.gran);
        finestSpec.excludeStart =
                finestSpec.excludeStart.alignUpToGranularity(parentSpec.gran);
    }

    //so now we go from fine to coarse granularity, and massage the
    //end time to best hold whatever is contained in the child,
    //and to align on the parentSpec granularity
    private void massageSpecsWithAutoEndTimes()
    {
        for (int i = 1; i < specs.size(); i++)
        {
            GranularitySpec spec = specs.get(i);
            GranularitySpec childSpec = specs.get(i - 1);
            //start and end time are both in terms of the parent granularity
            spec.excludeStart = childSpec.excludeStart.
                    alignUpToGranularity(spec.gran).plus(spec.gran.times(2));
        }
    }

    //now go align all start/end times (except... finest(0) and largest(size-1)
    //are already done)
    private void massageSpecsToAlignOnParentGranularities()
    {
        // Index 0 is aligned by the finest step and the last index has no parent, so only middle
        // specs are realigned here.
        for (int i = 1; i < specs.size() - 1; i++)
        {
            GranularitySpec spec = specs.get(i);
            GranularitySpec parentSpec = specs.get(i + 1);
            spec.includeStart =
                    spec.includeStart.alignDownToGranularity(parentSpec.gran);
            spec.excludeStart =
                    spec.excludeStart.alignUpToGranularity(parentSpec.gran);
        }
    }

    //the largest granularity's end time is just left to be, but we'll
    //want to massage the start time to encapsulate any partially filled
    //children
    private void massageLargestSpecToContainChildGranularity()
    {
        GranularitySpec largest = specs.get(specs.size() - 1);
        GranularitySpec child = specs.get(specs.size() - 2);
        // Only the start is rounded down; the end set by the auto end-time step is left unchanged.
        largest.includeStart =
                largest.includeStart.alignDownToGranularity(largest.gran);
        //no need to really figure out how far down the includeStart has to go,
        //because the fact that the child and parent align at all is good
        //enough
    }

    public static class GranularitySpec implements Comparable<GranularitySpec>
    {
        private Granularity gran;
        private Time includeStart;
        private Time excludeStart;

        GranularitySpec(Granularity granularity, Time includeStartTime,
                Time excludeStartTime)
        {
            this.gran = granularity;
            this.includeStart = includeStartTime;
            this.excludeStart = excludeStartTime;
        }

        public Granularity getGran()
        {
            return gran;
        }

        public Time getIncludeStart()
        {
            return includeStart;
        }

        public Time getExcludeStart()
        {
            return excludeStart;
        }

        /**
         * Ordering uses granularity alone, so two specs of the same granularity compare as equal.
         */
        @Override
        public int compareTo(GranularitySpec o)
        {
            return this.gran.compareTo(o.getGran());
        }
    }

}
