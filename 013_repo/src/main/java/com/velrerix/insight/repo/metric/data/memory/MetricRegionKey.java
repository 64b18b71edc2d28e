/*
 * Identifies a single metric page in the region by pairing the base region key fields with a page
 * index. It serializes the base fields and the page index in a fixed order behind a version
 * number. Equality and hashing include the page index, so keys sharing base fields but naming
 * different pages are distinct.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.gemstone.gemfire.DataSerializer;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.repo.metric.data.chronur.DataType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.page.PageIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Key for values that are stored in a metric page in the memory region. */
public class MetricRegionKey extends BaseRegionKey {
    private static final long serialVersionUID = 6999628218099247832L;
    private PageIndex pageIndex;

    /**
     * Leaves every field unset, to be filled by fromData.
     */
    public MetricRegionKey() {
    }

    public MetricRegionKey(BaseRegionKey key, PageIndex pageIndex) {
        super(key);
        this.pageIndex = pageIndex;
    }


    public MetricRegionKey(InsightCAddress addr, PageIndex pageIndex) {
        // Takes the data type from the address and the key string of each of its five dimensions,
        // in the order the base constructor expects.
        this(addr.getDataType().getType(), addr.getMetric().getKey().getKey(), addr.getServer().getKey().getKey(),
            addr.getApp().getKey().getKey(), addr.getEndPoint().getKey().getKey(),
            addr.getExtResource().getKey().getKey(), pageIndex);
    }

    public MetricRegionKey(DataType dataType, String metric, String server, String app, String endPoint, String externaResource, PageIndex pageIndex) {
        super(dataType, metric, server, app, endPoint, externaResource);
        this.pageIndex = pageIndex;
    }

    public PageIndex getPageIndex() {
        return pageIndex;
    }

    /**
     * Writes the version, then the base fields, then the page index as a serialized object;
     * fromData reads the same sequence.
     */
    public void toData(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(serialVersionUID);
        baseToData_version1(dataOutput);
        DataSerializer.writeObject(pageIndex, dataOutput);
    }

    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        // A stream written under a different serialVersionUID fails this check before any field is
        // read.
        GemfireUtil.readVersionAndAssertEquals(dataInput, serialVersionUID);
        baseFromData_version1(dataInput);
        pageIndex = (PageIndex)DataSerializer.readObject(dataInput);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals this one; pageIndex
        // must be non-null or the comparison below throws.
        if (o == null || getClass() != o.getClass()) return false;

        MetricRegionKey that = (MetricRegionKey) o;

        return super.equals(o) && pageIndex.equals(that.pageIndex);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the page index hash, matching the fields equals compares.
        return 31*super.hashCode()+pageIndex.hashCode();
    }
}
