/*
 * Singleton definition with unit-wide bins: bin n ends at n + 1, so each value is binned by its
 * floor.
 */
package com.velrerix.insight.histogram;

public class MonotonicHistogramDefinition extends HistogramDefinition {
    /**
     * Bins will be in range[0..inf] and end values bins[0..inf].
     */
    private static final long serialVersionUID = 840622689775021512L;
    private static final MonotonicHistogramDefinition INSTANCE = new MonotonicHistogramDefinition();

    private MonotonicHistogramDefinition () {
        super();
    }

    public static final MonotonicHistogramDefinition getInstance() {
        return INSTANCE;
    }

    /*
     * @see com.velrerix.insight.histogram.HistogramDefinition#getBinEnd(int)
     */
    @Override
    public double getBinEnd(int binNum) {
        if (binNum < 0) {
            throw new IllegalArgumentException("Bin cannot be < 0");
        } else {
            return binNum + 1;
        }
    }

    /*
     * @see com.velrerix.insight.histogram.HistogramDefinition#getBinForValue(double)
     */
    @Override
    public int getBinForValue(double val) {
        // 2.7 floors to bin 2, which ends at 3, while 3.0 itself lands in bin 3. Negative values
        // clamp to bin 0, and NaN also gives 0 through the int cast.
        double res = Math.floor(val);
        if (res < 0) {
            return 0;
        } else {
            return (int)res;
        }
    }
}
