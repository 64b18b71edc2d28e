/*
 * A cache value holding a resource's key, its label and an ordered list of stored properties, with
 * its own binary form for GemFire's DataSerializable. toData writes a version long, the key's
 * string form, the label and the property list, and fromData reads them back in that order,
 * rejecting any other version. Changes are made by copy: the cloneIf methods return this when
 * nothing differs and a new instance otherwise, so callers can tell by identity whether a write is
 * needed.
 */
package com.velrerix.insight.repo.resource.persist;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ResourceProperties.PropertyValue;
import com.velrerix.insight.util.KeyValPair;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;

public class PersistedResource implements DataSerializable {

    /**
     * Written first by toData and checked by fromData, so changing it makes entries stored under
     * the old value unreadable.
     */
    private static final long serialVersionUID = 1158267685221674743L;

    private ResourceKey key;
    private String label;
    private ArrayList<PersistedResourceProperty> props;

    /**
     * Used for DataSerializable
     */
    public PersistedResource() {

    }

    public PersistedResource(ResourceKey resourceKey, String resourceLabel) {
        this(resourceKey, resourceLabel, Collections.<PersistedResourceProperty> emptyList());
    }

    /**
     * Both key and label must be non-null or Assert.notNull throws IllegalArgumentException. The
     * given collection is copied into a new list, so the new instance never shares a list with its
     * source.
     */
    private PersistedResource(ResourceKey resourceKey, String resourceLabel, Collection<PersistedResourceProperty> resourceProps) {
        Assert.notNull(resourceKey);
        Assert.notNull(resourceLabel);
        this.key = resourceKey;
        this.label = resourceLabel;
        this.props = new ArrayList<PersistedResourceProperty>(resourceProps);
    }

    public void toData(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(serialVersionUID);
        // Only the key's string form is stored, and fromData rebuilds it with ResourceKey.valueOf,
        // so the two must round-trip.
        dataOutput.writeUTF(key.getKey());
        dataOutput.writeUTF(label);
        DataSerializer.writeArrayList(this.props, dataOutput);
    }

    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        long serial = dataInput.readLong();
        // A mismatch is reported as IllegalArgumentException, not as an IOException.
        if (serial != serialVersionUID) {
            throw new IllegalArgumentException("Serial version mismatch.  Got "
                    + serial + " expected " + serialVersionUID);
        }
        this.key = ResourceKey.valueOf(dataInput.readUTF());
        this.label = dataInput.readUTF();
        // Each element is rebuilt through PersistedResourceProperty.fromData.
        this.props = DataSerializer.readArrayList(dataInput);
    }

    public ResourceKey getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Builds a new ResourceProperties on every call, copying the stored list in order.
     */
    ResourceProperties getProperties() {
        ResourceProperties res = new ResourceProperties(key);
        for (PersistedResourceProperty p: props) {
            res.setProperty(p.getKey(), p.getValue(), p.isImportant());
        }
        return res;
    }

    public PersistedResource cloneIfPropsAreDifferent(ResourceProperties newProps) {
        if (!propsAreDifferent(newProps, props)) {
            return this;
        }
        // The copy starts with an empty list and then takes every entry of newProps in the order
        // getProperties(false) gives them, replacing the old list rather than merging with it.
        PersistedResource res = new PersistedResource(getKey(), getLabel());
        for (KeyValPair<String, PropertyValue> prop: newProps.getProperties(false)) {
            res.props.add(new PersistedResourceProperty(
                            prop.getKey(),
                            prop.getValue().getValue(),
                            prop.getValue().isImportant()));
        }
        return res;
    }

    public Resource getResource() {
        return PersistedResourceUtil.makeResourceFromKey(key, label);
    }

    /**
     * The comparison goes by position: the sizes must match, and at each index the key, value and
     * important flag must be equal. The same properties in a different order therefore count as
     * different; [a, b] against [b, a] returns true and causes a rewrite.
     */
    private static boolean propsAreDifferent(ResourceProperties props, List<PersistedResourceProperty> lProps) {
        List<KeyValPair<String, PropertyValue>> propList = props.getProperties(false);
        if (propList.size() != lProps.size()) {
            return true;
        }
        for (int i = 0; i < lProps.size(); i++) {
            KeyValPair<String, PropertyValue> prop = propList.get(i);
            PersistedResourceProperty lProp = lProps.get(i);
            if (!prop.getKey().equals(lProp.getKey())
                    || !prop.getValue().getValue().equals(lProp.getValue())
                    || prop.getValue().isImportant() != lProp.isImportant()) {
                return true;
            }
        }
        return false;
    }

    public PersistedResource cloneIfLabelDifferent(String newLabel) {
        if (!this.label.equals(newLabel)) {
            // Keeps the same properties, copied into a new list, under the new label. A null
            // newLabel is never equal to the current label, so it reaches the constructor, whose
            // assertion throws.
            return new PersistedResource(getKey(), newLabel, props);
        }
        return this;
    }

    @Override
    public String toString() {
        return getKey() + ": " + getLabel();
    }
}
