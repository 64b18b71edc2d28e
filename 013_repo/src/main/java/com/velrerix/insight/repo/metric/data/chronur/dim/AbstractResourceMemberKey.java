/*
 * Base key for resource-dimension members: either the all key, whose string form is "all", or a
 * key for one named resource, whose string form is ":" followed by the resource name. Equality and
 * hashing use the all flag and the name, not this string.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.resource.ResourceName;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.util.ObjectUtil;

/**
 * Abstract base class for resource-based CMemberKeys.
 * 
 * @param <N>
 *            type of topmost resource name
 */
public abstract class AbstractResourceMemberKey<N extends ResourceName> implements CMemberKey {
    private final boolean isAll;
    private final N name;
    private final String key;

    protected AbstractResourceMemberKey(boolean allKey, N nameValue) {
        this.isAll = allKey;
        this.name = nameValue;
        if (allKey) {
            this.key = "all";
        } else {
            // A non-all key needs a non-null name, since its name is read here.
            this.key = ":" + nameValue.getName();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velrerix.insight.repo.chronur.ccube.CMemberKey#getKey()
     */
    public String getKey() {
        return key;
    }

    public N getName() {
        return name;
    }

    public boolean isAll() {
        return isAll;
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, and the name's
        // hash is added to that value.
        return (isAll() ? 1231 : 1237) + ObjectUtil.hashCode(getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Keys of different subclasses never compare equal, even when they carry the same name.
        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractResourceMemberKey<?> other = (AbstractResourceMemberKey<?>) obj;
        return isAll() == other.isAll() && ObjectUtil.typedEquals(getName(), other.getName());
    }

    @Override
    public String toString() {
        return String.valueOf(getName());
    }
}
