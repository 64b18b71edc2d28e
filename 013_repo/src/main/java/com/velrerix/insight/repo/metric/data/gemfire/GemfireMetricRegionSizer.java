/*
 * Gives GemFire a fixed size estimate for each object type in the metric region. init ignores its
 * properties and measures one dummy region key, one counter page and one filled gauge page by
 * reflection. sizeof then returns the stored figure for the object's type. Page capacity is the
 * mean entries-per-page of the default storage config's page definitions. Any other type makes
 * sizeof throw, and until init runs all three sizes are zero.
 */
package com.velrerix.insight.repo.metric.data.gemfire;

import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.util.ObjectSizer;
import com.velrerix.insight.metric.GaugeMetricValueBuilder;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.repo.metric.StorageConfig;
import com.velrerix.insight.repo.metric.data.chronur.DataType;
import com.velrerix.insight.repo.metric.data.memory.CounterMetricPage;
import com.velrerix.insight.repo.metric.data.memory.GaugeMetricPage;
import com.velrerix.insight.repo.metric.data.memory.MetricRegionKey;
import com.velrerix.insight.repo.metric.data.page.PageDefinition;
import com.velrerix.insight.repo.metric.data.page.PageDefinitions;
import com.velrerix.insight.repo.metric.data.page.PageIndex;
import com.velrerix.insight.repo.metric.impl.DefaultStorageConfigFactoryBean;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Properties;

public class GemfireMetricRegionSizer implements ObjectSizer, Declarable {

    private int metricRegionKeySize;
    private int counterPageSize;
    private int gaugePageSize;

    @Override
    public void init(Properties properties) {
        // ignore properties
        initializeSizes();
    }

    // sizes are pre-computed once from dummy instances
    @Override
    public int sizeof(Object o) {
        if (o instanceof CounterMetricPage) {
            return counterPageSize;
        } else if (o instanceof GaugeMetricPage) {
            return gaugePageSize;
        } else if (o instanceof MetricRegionKey) {
            return metricRegionKeySize;
        } else {
            // Objects other than the two page types and the key are rejected, not sized, so a new
            // type stored in the region needs its own branch here.
            throw new IllegalArgumentException("Unhandled sizing of object: " + o.getClass());
        }
    }

    private void initializeSizes() {
        this.metricRegionKeySize = getSizeOfDummyKey();

        int numElementsPerPage = getDefaultNumElementsPerPage();
        this.counterPageSize = getSizeOfDummyCounterPage(numElementsPerPage);
        this.gaugePageSize = getSizeOfDummyGaugePage(numElementsPerPage);
    }

    private int getSizeOfDummyGaugePage(int numElementsPerPage) {
        final GaugeMetricPage dummyGaugePage = new GaugeMetricPage(Granularity.inNanos(5), Time.inNanos(100), numElementsPerPage);
        for (int i=0; i<numElementsPerPage; i++) {
            // Each entry covers the next 5-unit slot after the page start of 100; e.g. i=2 gives
            // the range 110 to 115.
            GaugeMetricValueBuilder b = new GaugeMetricValueBuilder(new TimeRange(100 + (i * 5), 105 + (i * 5)));
            // Each entry gets the 100 points 0 to 99, so the measured size includes populated
            // histograms.
            for (int j=0; j<100; j++) {
                b.addPoint(j);
            }
            dummyGaugePage.setValue(b.build());
        }

        return ObjectSizer.REFLECTION_SIZE.sizeof(dummyGaugePage);
    }

    private int getSizeOfDummyKey () {
        // The long host, application and resource strings set the measured key size to that of
        // keys with strings of this length.
        MetricRegionKey dummyKey = new MetricRegionKey(DataType.COUNTER,  Metrics.INVOCATION_COUNT.getKey(), "myServer-lab-01.cluster02.datacenter3.company.com",
                               "My Stellar Application", "com.company.stellar.MoonController#observeStars(lat, long)", "all",
                               new PageIndex(1, 100, 10));

        return ObjectSizer.REFLECTION_SIZE.sizeof(dummyKey);
    }

    private int getDefaultNumElementsPerPage() {
        final StorageConfig config = DefaultStorageConfigFactoryBean.getDefaultConfig(Granularity.inDays(365));
        PageDefinitions defs = config.getPageDefinitions();
        double total = 0;
        double count = 0d;
        for (PageDefinition def : defs) {
            total += def.getEntriesPerPage();
            count++;
        }

        // Truncated mean; e.g. definitions with 60, 24 and 7 entries give 91/3, which is 30. With
        // no definitions, 0/0 is NaN, which casts to 0.
        return (int) (total / count);
    }

    public int getSizeOfDummyCounterPage (int numElementsPerPage) {
        // Unlike the gauge page, the counter page is measured with no values set, only its
        // capacity.
        final CounterMetricPage dummyCounterPage = new CounterMetricPage(Granularity.inNanos(5), Time.inNanos(100), numElementsPerPage);

        return ObjectSizer.REFLECTION_SIZE.sizeof(dummyCounterPage);
    }

}
