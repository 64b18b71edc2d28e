package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.repo.metric.data.page.PageIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Region key for the metric state region (keeps track of which pages are used for a given slice)
 *
 * @see com.velrerix.insight.repo.metric.data.memory.MetricPageState
 */
public class MetricStateRegionKey extends BaseRegionKey {
    private static final long serialVersionUID = -6019527882312098247L;

    public MetricStateRegionKey() {
    }

    /**
     * Keeps only the base slice fields; the page index is dropped, so all pages of one slice share
     * a state key.
     */
    public MetricStateRegionKey(MetricRegionKey key) {
        super(key);
    }

    /**
     * Inverse of the constructor above: rebuilds a page key for this slice.
     */
    public MetricRegionKey getPageKey(PageIndex page) {
        return new MetricRegionKey(this, page);
    }

    /* non-javadoc
     * @see DataSerializable#toData(java.io.DataOutput)
     */
    @Override
    public void toData(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(serialVersionUID);
        // Writes no page index, so this key's stored form is just version plus base fields.
        baseToData_version1(dataOutput);
    }

    /* non-javadoc
     * @see DataSerializable#fromData(java.io.DataInput)
     */
    @Override
    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        GemfireUtil.readVersionAndAssertEquals(dataInput, serialVersionUID);
        baseFromData_version1(dataInput);
    }
}
