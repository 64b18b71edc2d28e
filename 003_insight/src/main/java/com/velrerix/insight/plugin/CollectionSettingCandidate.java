/*
 * Holds an immutable pairing of a collection setting name and its serializable value, with
 * value-based equality so candidates can act as hash keys when votes are grouped. Both parts are
 * required at construction, and equality compares name and value through a hook that subclasses
 * extend.
 */
package com.velrerix.insight.plugin;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;

public class CollectionSettingCandidate {

    protected final CollectionSettingName name;
    protected final Serializable value;
    
    public CollectionSettingCandidate(CollectionSettingName settingName, Serializable settingValue) {
        // A null name or value is rejected with IllegalStateException, so the getters never return
        // null.
        if (settingName ==null || settingValue ==null) {
            throw new IllegalStateException("Error creating candidate setting");
        }
        this.name = settingName;
        this.value = settingValue;
    }
    
    public CollectionSettingName getName() {
        return name;
    }

    public Serializable getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        
        if (this == o) {
            return true;
        }
        
        // Because the exact class must match, a subclass instance never equals a plain candidate,
        // even when it has the same name and value.
        if (getClass() != o.getClass()) {
            return false;
        }
        
       return isEquivalent((CollectionSettingCandidate) o);
    }

    protected boolean isEquivalent(CollectionSettingCandidate other) {
        return ObjectUtil.typedEquals(this.getName(), other.getName()) &&
               ObjectUtil.typedEquals(this.getValue(), other.getValue());
               
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(this.getName()) + ObjectUtil.hashCode(this.getValue());
    }

    @Override
    public String toString() {
        return getName() + ": " + getValue();
    }

}
