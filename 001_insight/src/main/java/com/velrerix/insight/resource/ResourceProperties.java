/*
 * Holds a resource key and a map from property name to a value plus an importance flag, with read,
 * update, filter and sorted-export operations on them. Values are mutable PropertyValue objects:
 * setProperty and setImportant change an existing entry in place instead of replacing it, so maps
 * or pair lists handed out earlier see the change. The read views from getProperties and
 * asPropertiesMap are new sorted collections, but they hold the same value objects kept here.
 * Filtering goes through PropertyValueFilter, and IMPORTANT_ONLY_FILTER selects entries whose flag
 * is set.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class ResourceProperties implements Serializable {
	private static final long serialVersionUID = 6193916947974140639L;

    /**
     * Pairs a string value with an importance flag. Other classes can only read it, while
     * ResourceProperties writes its fields directly.
     */
    public static class PropertyValue implements Serializable {
		private static final long serialVersionUID = -5732683352764018532L;
        private String  val;
        private boolean important;

        public PropertyValue() {
            super();
        }

        public PropertyValue(String s, boolean b) {
            val=s;
            important=b;
        }

        public String getValue() {
            return val;
        }

        public boolean isImportant() {
            return important;
        }

        void setValue (String s) {
            val=s;
        }

        void setImportant(boolean b) {
            important=b;
        }

        /**
         * Adds 1231 for true or 1237 for false, as Boolean.hashCode does, to the value's hash,
         * which matches equals comparing both parts.
         */
        @Override
        public int hashCode() {
            return (isImportant() ? 1231 : 1237) + ObjectUtil.hashCode(getValue());
        }

        /* 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class check, so a subclass instance never equals a plain PropertyValue.
            if (getClass() != obj.getClass())
                return false;
            final PropertyValue other = (PropertyValue) obj;
            return (isImportant() == other.isImportant()) &&
                   ObjectUtil.typedEquals(getValue(), other.getValue())
                ;
        }

        /* 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Yields the raw value, which may be null.
            return getValue();
        }
    };

    private ResourceKey resourceKey;
    /**
     * Null after the no-argument constructor until setProperties is called, and the methods that
     * dereference it fail before then.
     */
    private Map<String,PropertyValue> properties;

    ResourceProperties () {
        super();
    }

    /**
     * Copies the map but not its entries, so both objects share the same PropertyValue instances,
     * and setProperty on a key that exists in either one changes the value seen by both.
     */
    public ResourceProperties (ResourceProperties src) {
        resourceKey = src.getResourceKey();
        properties=new HashMap<String,PropertyValue>(src.properties);
    }

    public ResourceProperties (ResourceKey key) {
        this (key, Collections.<String,PropertyValue>emptyMap());
    }

    public ResourceProperties (ServerName name, Map<String,? extends PropertyValue> props) {
        this(name.makeKey(), props);
    }

    public ResourceProperties (ResourceKey key, Map<String,? extends PropertyValue> props) {
        resourceKey=key;
        properties=new HashMap<String,PropertyValue>(props);
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    /**
     * Every entry gets the same flag through setProperty, so existing keys keep their object but
     * have both value and flag overwritten.
     */
    public void addProperties (Map<String,String> props, boolean important) {
        for (Map.Entry<String,String> ent : props.entrySet()) {
            setProperty(ent.getKey(), ent.getValue(), important);
        }
    }
    
    /**
     * Example: with key os holding (x, true), setProperty(os, y, false) changes that object to (y,
     * false) instead of putting in a new one.
     */
    public void setProperty (String key, String val, boolean important) {
        PropertyValue propVal=properties.get(key);
        if (propVal == null) {
            properties.put(key, new PropertyValue(val, important));
        } else {
            propVal.val=val;
            propVal.important=important;
        }
    }

    public PropertyValue getProperty (String key) {
        return properties.get(key);
    }

    /**
     * Returns a sorted TreeSet copy, so the map may change while callers iterate over it. With no
     * properties, an empty list comes back.
     */
    public Collection<String> getPropertiesNames () {
        Collection<String> names=properties.keySet();
        if (ListUtil.size(names) <= 0) {
            return Collections.emptyList();
        } else {
            return new TreeSet<String>(names);
        }
    }

    /**
     * def is returned only for an absent key; a present entry whose value is null yields null.
     */
    public String getProperty (String key, String def) {
        PropertyValue val=getProperty(key);
        if (val == null) {
            return def;
        } else {
            return val.getValue();
        }
    }

    /**
     * Unlike getProperty, a missing key is an error here rather than a null result.
     */
    public PropertyValue removeProperty (String key) throws NoSuchElementException {
        PropertyValue val=properties.remove(key);
        if (val == null) {
            throw new NoSuchElementException("removeProperty(" + key + ") not found");
        } else {
            return val;
        }
    }

    /**
     * Unknown keys are ignored and no entry is created.
     */
    public void setImportant (String key, boolean b) {
        PropertyValue val=getProperty(key);
        if (val != null) {
            val.important=b;
        }
    }

    public void setImportant (Collection<String> keys, boolean b) {
        for (String key : keys) {
            setImportant(key, b);
        }
    }

    public interface PropertyValueFilter {
        boolean accept (String name, PropertyValue v);
    }

    public static final PropertyValueFilter IMPORTANT_ONLY_FILTER=new PropertyValueFilter() {
        public boolean accept(String name, PropertyValue v) {
            // only the important values
            return v.isImportant();
        }
    };

    /**
     * The important-only map is already sorted, but the full map is a HashMap, so the final sort
     * by key through PropertyComparator is what fixes the order. Example: b, a (important) and c
     * (important) give [a, c] with importantOnly and [a, b, c] without it.
     */
    public List<KeyValPair<String,PropertyValue>> getProperties (boolean importantOnly) {
        Map<String,PropertyValue> filtered=
                importantOnly ? getProperties(IMPORTANT_ONLY_FILTER) : properties
                 ;
        if (MapUtil.size(filtered) <= 0) {
            return Collections.emptyList();
        }

        List<KeyValPair<String,PropertyValue>> res=new ArrayList<KeyValPair<String,PropertyValue>>(filtered.size());
        for (Map.Entry<String, PropertyValue> ent : filtered.entrySet()) {
            String key=ent.getKey();
            PropertyValue val=ent.getValue();
            KeyValPair<String,PropertyValue> kv=new KeyValPair<String,PropertyValue>(key, val);
            res.add(kv);
        }

        Collections.sort(res, PropertyComparator.INSTANCE);
        return res;
    }

    /**
     * A null filter means a sorted copy of all entries. Otherwise the filter sees each entry once,
     * and the accepted ones go into a new TreeMap.
     */
    public SortedMap<String,PropertyValue> getProperties (PropertyValueFilter filter) {
        if (filter == null) {
            return new TreeMap<String,PropertyValue>(properties);
        }

        SortedMap<String,PropertyValue> result=new TreeMap<String,PropertyValue>();
        for (Map.Entry<String,PropertyValue> ent : properties.entrySet()) {
            String        key=ent.getKey();
            PropertyValue val=ent.getValue();
            if (!filter.accept(key, val)) {
                continue;
            }
            
            PropertyValue    prev=result.put(key, val);
        }

        return result;
    }

    /**
     * Makes the same selection as getProperties with IMPORTANT_ONLY_FILTER and returns it as a
     * TreeMap ordered by name.
     */
    public Map<String, PropertyValue> asPropertiesMap (boolean importantOnly) {
        if (!importantOnly) {
            return new TreeMap<String,PropertyValue>(properties);
        }

        Map<String,PropertyValue> result=new TreeMap<String,PropertyValue>();
        for (Map.Entry<String,PropertyValue> ent : properties.entrySet()) {
            String key=ent.getKey();
            PropertyValue value=ent.getValue();
            if (!value.isImportant()) {
                continue;
            }
            
            result.put(key, value);
        }

        return result;
    }

    void setResourceKey(ResourceKey key) {
        resourceKey = key;
    }

    void setProperties(Map<String,PropertyValue> props) {
        properties = props;
    }

    /**
     * Reads the map directly, unlike size, which goes through MapUtil.size.
     */
    public boolean isEmtpy () {
        return properties.isEmpty();
    }

    public int size () {
        return MapUtil.size(properties);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ResourceProperties{resourceKey=" + resourceKey + ", allProperties=" + properties + "}";
    }

    /* 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality needs the same class, equal resource keys and maps that MapUtil.compareMaps
        // judges equal. PropertyValue equality covers both the value and the flag.
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ResourceProperties other = (ResourceProperties) obj;
        return ObjectUtil.typedEquals(getResourceKey(), other.getResourceKey())
            && MapUtil.compareMaps(properties, other.properties)
            ;
    }

    @Override
    public int hashCode() {
        // Hashes only the key and the number of properties, so objects that differ only in
        // property contents can share a hash.
        return ObjectUtil.hashCode(resourceKey) + MapUtil.size(properties);
    }

    // sorts according to their key names
    public static class PropertyComparator implements Comparator<KeyValPair<String,PropertyValue>> {
        public static final PropertyComparator INSTANCE=new PropertyComparator();

        /**
         * Values play no part, so pairs with equal keys compare as equal.
         */
        public int compare(KeyValPair<String,PropertyValue> kp1, KeyValPair<String, PropertyValue> kp2) {
            return StringUtil.safeCompare(kp1.getKey(), kp2.getKey());
        }
    };
}
