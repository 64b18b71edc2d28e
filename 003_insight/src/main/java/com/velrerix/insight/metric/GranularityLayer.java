package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

/**
 * Represents a layer of cells holding data of a particular {@link Granularity}.
 */
public class GranularityLayer implements Comparable<GranularityLayer> {
    
    private final Granularity gran;
    private final Granularity bigGran;
    private final Granularity totalTime;
    private final long bigGransIncludeStart;
    /**
     * Start and end are kept in bigGran units; the constructor checks that both divide evenly.
     */
    private final long bigGransExcludeStart;
    
    public GranularityLayer(Granularity gran, long includeStart, long excludeStart) {
        this(gran, gran, includeStart, excludeStart);
    }
    
    /**
     * @param bigGran must be a multiple of gran (and not smaller than it).  If bigGran/gran == 1, this layer is a plain layer of gran cells.
     * @param includeStart is inclusive start, in gran cells; must align on the bigGran multiple
     * @param excludeStart is exclusive end, in gran cells; must align on the bigGran multiple
     */
    public GranularityLayer(Granularity gran, Granularity bigGran, long includeStart, long excludeStart) {
        // An empty or reversed span is rejected.
        if (includeStart >= excludeStart) {
            throw new IllegalArgumentException("includeStart must be < excludeStart");
        }
        
        if ((bigGran.getNanos() % gran.getNanos() != 0) || gran.isBiggerThan(bigGran)) {
            throw new IllegalArgumentException("bigGran["+bigGran+"] must be a multiple of gran ["+gran+"]");
        }
        
        // Example: a one-minute gran and a one-hour bigGran give a multiple of 60. includeStart
        // -120 and excludeStart 0 then become -2 and 0 bigGran units, with a total time of two
        // hours and 120 cells.
        long bigGranMultiple = bigGran.divideBy(gran);
        
        if ((includeStart % bigGranMultiple) != 0) {
            throw new IllegalArgumentException("includeStart="+includeStart+" does not align on bigGran multiple of "+bigGranMultiple);
        }
        
        if ((excludeStart % bigGranMultiple) != 0) {
            throw new IllegalArgumentException("excludeStart="+excludeStart+" does not align on bigGran multiple of "+bigGranMultiple);
        }
        
        this.gran = gran;
        this.bigGran = bigGran;
        bigGransIncludeStart = includeStart / bigGranMultiple;
        bigGransExcludeStart = excludeStart / bigGranMultiple;
        this.totalTime = Granularity.inNanos(this.bigGran.getNanos() * (bigGransExcludeStart - bigGransIncludeStart));
    }
    
    public long getNumCells() {
        return (bigGransExcludeStart - bigGransIncludeStart) * bigGran.divideBy(gran);
    }
    
    public Granularity getGranularity() {
        return gran;
    }
    
    public TimeRange getTotalRange(Time now) {
        // Offsets may be negative, which places the layer before the aligned 'now'.
        Time startGranOffset = Time.inNanos(bigGran.getNanos() * bigGransIncludeStart);
        // Aligning to bigGran first keeps the layer's cells on fixed boundaries as 'now' advances.
        Time startTime = now.alignDownToGranularity(bigGran).plus(startGranOffset);
        
        // A negative offset larger than 'now' would give a time before zero, which is rejected.
        if (startTime.isBefore(Time.inNanos(0L))) {
            throw new IllegalArgumentException("Layer start time went negative.  Use a bigger 'now'.  now="+now);
        }
        
        return TimeRange.between(startTime, startTime.plus(getTotalTime()));
    }
    
    public Granularity getTotalTime() {
        return totalTime;
    }

    public String toString() {
        return gran.toString();
    }
    
    /**
     * Orders layers by granularity alone.
     */
    public int compareTo(GranularityLayer o) {
        return gran.compareTo(o.getGranularity());
    }
    
    
}
