/*
 * Carries a whole gauge value for one metric of one resource and writes it in its own externalized
 * format, led by a version number. Only the resource key, metric key and gauge value are stored,
 * and the composite key is transient and rebuilt on demand from the two parts. Equality and
 * hashing use those three stored fields.
 */
package com.velrerix.insight.metric.data.command.v18;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UpdateMetricDistributionCommand implements Command, Externalizable {
    private static final long serialVersionUID = 3368925193362781613L;

    private ResourceKey resource;
    private MetricKey metric;
    private GaugeMetricValue value;

    /**
     * Not serialized, so after readExternal it stays null until getKey first rebuilds it from
     * resource and metric.
     */
    private transient ResourceMetricKey key;

    public UpdateMetricDistributionCommand() {
        super();
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.METRICS;
    }

    public UpdateMetricDistributionCommand(ResourceMetricKey resourceKey, GaugeMetricValue gaugeValue) {
        setKey(resourceKey);
        value = gaugeValue;
    }

    public ResourceMetricKey getKey() {
        if (key != null) return key;
        key = ResourceMetricKey.valueOf(resource, metric);
        return key;
    }

    private void setKey(ResourceMetricKey resourceKey) {
        key = resourceKey;
        // Splitting the key fills the two fields that writeExternal writes as strings.
        resource = resourceKey.getResourceKey();
        metric = resourceKey.getMetricKey();
    }

    public GaugeMetricValue getValue() {
        return value;
    }

    void setValue(GaugeMetricValue gaugeValue) {
        value = gaugeValue;
    }

    public ResourceKey getResource() {
        return resource;
    }

    void setResource(ResourceKey resourceKey) {
        resource = resourceKey;
    }

    public MetricKey getMetric() {
        return metric;
    }

    void setMetric(MetricKey metricKey) {
        metric = metricKey;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version goes first so readExternal can reject data written by another class version.
        // Resource and metric must be non-null because their string keys are written.
        out.writeLong(serialVersionUID);
        out.writeObject(resource.getKey());
        out.writeObject(metric.getKey());
        // The gauge value is written as a whole object, unlike the resource and metric, which go
        // out as strings.
        out.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long version = in.readLong();
        // A mismatch throws IllegalStateException, and nothing after the version is read.
        if (version != serialVersionUID)
            throw new IllegalStateException("Unable to deserialize GaugeMetricCommand; unexpected serialVersionUID: " + version);
        resource = ResourceKey.valueOf((String)in.readObject());
        metric = MetricKey.valueOf((String)in.readObject());
        // Reads in the order writeExternal wrote: version, resource key string, metric key string,
        // then the gauge value.
        value = (GaugeMetricValue)in.readObject();
    }

    @Override
    public String toString() {
        return "UpdateMetricDistributionCommand{" +
            "metric='" + getMetric() + "'" +
            ", resource='" + getResource() + "'" +
            ", value=" + getValue() +
            "}";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (getClass() != obj.getClass()) return false;
        UpdateMetricDistributionCommand other = (UpdateMetricDistributionCommand)obj;
        return ObjectUtil.typedEquals(getMetric(), other.getMetric()) &&
            ObjectUtil.typedEquals(getResource(), other.getResource()) &&
            ObjectUtil.typedEquals(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        // A plain sum of the three field hashes, which stays consistent with equals because the
        // same three fields take part.
        return ObjectUtil.hashCode(getMetric()) +
            ObjectUtil.hashCode(getResource()) +
            ObjectUtil.hashCode (getValue());
    }

}
