/*
 * Parses and interns metric keys of the form name:type=type, splitting at the first ":type=", so
 * "cpu:type=gauge" has name "cpu" and type "gauge". valueOf hands out one shared instance per
 * string from a static concurrent map. Construction parses both parts up front, so a malformed key
 * throws IllegalArgumentException and is never cached. Only the full key string is serialized; the
 * parsed parts are transient and are parsed again on each call after deserialization.
 */
package com.velrerix.insight.metric;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key that includes a metric name and a metric type.
 *
 */
public class MetricKey implements Serializable {
    private static final long serialVersionUID = 5793721463952590938L;

    private String key;

    private transient String type;
    private transient String name;

	private static final Map<String, MetricKey> cachedMetricKey = new ConcurrentHashMap<String, MetricKey>();

    public static MetricKey valueOf(String keyStr) {
	    MetricKey key = cachedMetricKey.get(keyStr);
		// The get and the put are separate steps, so concurrent calls with one new string may each
		// build an instance. Equality and hashing use the key string alone, so such instances
		// still match.
		if (key == null) {
			key = new MetricKey(keyStr);
			cachedMetricKey.put(keyStr, key);
		}
	    return key;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private MetricKey() {
    }

    private MetricKey(String key) {
        this.key = key;
		validateFormat();
    }

	private void validateFormat() {
		this.type = this.getType();
		this.name = this.getName();
	}

	@SuppressWarnings({"UnusedDeclaration"})
    private void setKey(String key) {
        this.key = key;
    }

	public String getType() {
		if (this.type != null) {
			return this.type;
		}

		int colon = key.indexOf(":type=");
		// An index of 0 would leave the name empty and -1 means the marker is missing; both are
		// rejected.
		if (colon <= 0) {
			throw new IllegalArgumentException("Invalid key.  Expected metric:type=someType, but got [" + key + "]");
		}

		String type = key.substring(colon + ":type=".length(), key.length());
		if (type.length() == 0) {
			throw new IllegalArgumentException("Invalid key.  Expected metric:type=someType, but got: [" + key + "]");
		}

		return type;
	}

	public String getName() {
		if (name != null) {
			return name;
		}

		int colon = key.indexOf(":type=");
		if (colon <= 0) {
			throw new IllegalArgumentException("Invalid key.  Expected metric:type=someType, but got [" + key + "]");
		}

		return key.substring(0, colon);
	}

	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MetricKey other = (MetricKey) obj;
		return other.key.equals(key);
	}

	@Override
	public String toString() {
		return key;
	}


}
