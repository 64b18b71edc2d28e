package com.velrerix.insight.metric;

import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricKey implements Serializable {
    private static final long serialVersionUID = 5793721463952590938L;
    private String key;

    /**
     * Deserialization goes through valueOf so the cached instance is returned and the transient
     * type and name are filled.
     */
    public Object readResolve() throws ObjectStreamException {
        if (StringUtil.isEmpty(key)) {
            throw new StreamCorruptedException("No current key");
        }
        return valueOf(key);
    }
    private transient String type;
    private transient String name;
    /**
     * Keys are interned per string, so equal strings usually yield the same instance; two threads
     * racing in valueOf may still each create one, and the later put wins.
     */
    private static final Map<String,MetricKey> cachedMetricKey = new ConcurrentHashMap<String,MetricKey>();

    /**
     * @param keyStr unique Metric Key of the form metricName:type=metricType
     * @return MetricKey for the returned string
     */
    public static MetricKey valueOf(String keyStr) {
        MetricKey key = cachedMetricKey.get(keyStr);
        if (key == null) {
            key = new MetricKey(keyStr);
            cachedMetricKey.put(keyStr, key);
        }
        return key;
    }
    
    private MetricKey() {
    }
    /**
     * @param keyValue unique Metric Key of the form metricName:type=metricType
     */
    private MetricKey(String keyValue) {
        this.key = keyValue;
        // Parses eagerly so a malformed key fails in valueOf and is never cached.
        validateFormat();
    }
    
    private void validateFormat() {
        type = getType();
        name = getName();
    }


    /**
     * set the key
     * @param keyValue
     */    
    private void setKey(String keyValue) {
        this.key = keyValue;
    }
    /**
     * get the type component of the key
     * @return type component of the key
     */
    public String getType() {
        if (type != null) {
            return type;
        }
        final String  typeParam = ":type="; 
        int colon = key.indexOf(typeParam);
        // An index of 0 means the name before ":type=" is empty, which is rejected like a missing
        // marker.
        if (colon <= 0) // no name
        {
            throw new IllegalArgumentException("Invalid key.  Expected metric"+typeParam+"someType, but got ["+key+"]");
        }
        // Everything after the first ":type=" is the type: "cpu:type=gauge" gives "gauge".
        String typeValue = key.substring(colon+typeParam.length(), key.length());
        if (typeValue.length()==0) {
            throw new IllegalArgumentException("Invalid key.  Expected metric"+typeParam+"someType, but got: ["+key+"]");
        }
        return typeValue;
    }

    /**
     * get the name, the part of the key before ":type="
     * @return name component of the key
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        final String  typeParam = ":type=";
        int colon = key.indexOf(typeParam);
        if (colon <= 0) // no name
        {
            throw new IllegalArgumentException("Invalid key.  Expected metric"+typeParam+"someType, but got ["+key+"]");
        }
        return key.substring(0,colon);
    }

    /**
     * return unique Metric Key of the form metricName:type=metricType
     * @return unique Metric Key of the form metricName:type=metricType
     */
    public String getKey() {
        return key;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getKey());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        MetricKey other = (MetricKey) obj;
        return ObjectUtil.typedEquals(getKey(), other.getKey());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getKey();
    }
}
