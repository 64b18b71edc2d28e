/*
 * Singleton definition whose bins grow geometrically by a factor of 1.2: bin n ends at 1.2^n, and
 * bin 0 covers values up to 1.
 */
package com.velrerix.insight.histogram;

import java.io.ObjectStreamException;
import java.io.StreamCorruptedException;

public class InsightGaugeHistogramDefinition extends HistogramDefinition {
    private static final long serialVersionUID = 308753169973287535L;
    public static final InsightGaugeHistogramDefinition INSTANCE = new InsightGaugeHistogramDefinition();
    private static final double EXPONENT = 1.2, log1_2 = Math.log(EXPONENT);

    private InsightGaugeHistogramDefinition() {
        super();
    }

    public static final InsightGaugeHistogramDefinition getInstance() {
        return INSTANCE;
    }

    // to handle external-izable/de-serialization
    public Object readResolve() throws ObjectStreamException {
        // Deserialization hands back the shared INSTANCE in place of the freshly read copy, so
        // only one instance is kept.
        if (INSTANCE == null) {
            throw new StreamCorruptedException("No singleton instance");
        }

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
            return Math.pow(EXPONENT, binNum);
        }
    }

    /*
     * @see com.velrerix.insight.histogram.HistogramDefinition#getBinForValue(double)
     */
    @Override
    public int getBinForValue(double val) {
        // Inverts getBinEnd: for 1.3, log(1.3)/log(1.2) is about 1.44, and ceil gives bin 2, which
        // covers (1.2, 1.44].
        double fractionalBinNumber = Math.log(val) / log1_2;
        // Values in [0, 1) give a negative log or negative infinity and land in bin 0. Negative
        // inputs give NaN, which fails the < 0 test and returns -1.
        if (fractionalBinNumber < 0) {
            return 0;
        } else if (Double.isNaN(fractionalBinNumber)) {
            return -1;
        } else {
            return (int)Math.ceil(fractionalBinNumber);
        }
    }
}
