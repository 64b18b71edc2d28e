package com.velrerix.insight.config;

import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Holds version and timestamp information about the Insight components
 */
public class InsightVersion implements Serializable {
	/**
	 * Changing this value breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = -8383827646731860439L;

	public static final String UNKNOWN="Unknown";

    public static final String VERSION_PROP="build.version";
    public static final String TIMESTAMP_PROP="build.timestamp";

    public static final Attributes.Name VERSION_NAME=Attributes.Name.IMPLEMENTATION_VERSION;
    public static final Attributes.Name TIMESTAMP_NAME=new Attributes.Name("Release-Timestamp");

    /**
     * Equal to any instance built from null or empty inputs, for example from a null manifest.
     */
    public static final InsightVersion PLACEHOLDER=new InsightVersion(UNKNOWN, UNKNOWN);

	private final String versionString;
    public String getVersionString() {
        return versionString;
    }

	private final String buildTimestamp;
    public String getBuildTimestampString() {
        return buildTimestamp;
    }

    /**
     * @param anchor A class within the container for which we want to get the
     * version and timestamp - <b>Note:</b> we assume the version information
     * is at the <code>META-INF/MANIFEST.MF</code> of the class's container. The
     * code will fail if a container cannot be resolved or the manifest cannot
     * be loaded.
     * @throws IOException If failed to load the manifest
     */
    public InsightVersion(Class<?> anchor) throws IOException {
        this(ClassUtil.loadContainerManifest(anchor));
    }

    public InsightVersion(Manifest man) {
        // A null manifest or missing attributes give null here, which the two-string constructor
        // turns into UNKNOWN.
        this(resolveVersion(man), resolveTimestamp(man));
    }

    /**
     * Expected to hold at a minimum the {@link #VERSION_PROP} and {@link #TIMESTAMP_PROP}
     * properties - <b>Note:</b> the values of the properties may be <code>null</code>/empty
     * in which case the {@link #UNKNOWN} placeholder is used instead.
     */
    public InsightVersion(Properties props) {
        // The properties object itself must be non-null; only missing or empty values fall back to
        // UNKNOWN.
        this(props.getProperty(VERSION_PROP),  props.getProperty(TIMESTAMP_PROP));
    }

    /**
     * Expected to hold at a minimum the {@link #VERSION_PROP} and {@link #TIMESTAMP_PROP}
     * properties - <b>Note:</b> the values of the properties may be <code>null</code>/empty
     * in which case the {@link #UNKNOWN} placeholder is used instead.
     */
    public InsightVersion(Map<String,String> props) {
        this(props.get(VERSION_PROP), props.get(TIMESTAMP_PROP));
    }

    /**
     * Expected to hold at a minimum the {@link #VERSION_PROP} and {@link #TIMESTAMP_PROP}
     * properties - <b>Note:</b> the values of the properties may be <code>null</code>/empty
     * in which case the {@link #UNKNOWN} placeholder is used instead.
     */
    public InsightVersion(PropertySource source) {
        this(source.getProperty(VERSION_PROP), source.getProperty(TIMESTAMP_PROP));
    }

    public InsightVersion(String version, String timestamp) {
        // Null and empty inputs are both normalized to UNKNOWN, so neither field is ever null and
        // equals, hashCode and toString never see null.
        this.versionString = StringUtil.isEmpty(version) ? UNKNOWN : version;
        this.buildTimestamp = StringUtil.isEmpty(timestamp) ? UNKNOWN : timestamp;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        }

        // Exact class comparison means a subclass instance never equals a base instance, keeping
        // equals symmetric.
        if (getClass() != o.getClass()) {
            return false;
        }

        InsightVersion other=(InsightVersion) o;
        return ObjectUtil.typedEquals(getVersionString(), other.getVersionString())
            && ObjectUtil.typedEquals(getBuildTimestampString(), other.getBuildTimestampString());
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
       // A plain sum is order-insensitive: ("1.0","X") and ("X","1.0") hash alike, but equals
       // still tells them apart.
       return ObjectUtil.hashCode(getVersionString())
            + ObjectUtil.hashCode(getBuildTimestampString());
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For example "1.0@Unknown" when no timestamp was supplied.
        return getVersionString() + "@" + getBuildTimestampString();
    }

    /**
     * @param man The {@link Manifest} to use - may be <code>null</code>
     * @return The version string - <code>null</code> if manifest is <code>null</code>
     * or did not contain the version property
     */
    public static String resolveVersion(Manifest man) {
        // Only the main section of the manifest is read, not per-entry attributes.
        Attributes  attr=(man == null) ? null : man.getMainAttributes();
        return (attr == null) ? null : attr.getValue(VERSION_NAME);
    }

    /**
     * @param man The {@link Manifest} to use - may be <code>null</code>
     * @return The build timestamp - <code>null</code> if manifest is <code>null</code>
     * or did not contain the build time stamp property
     */
    public static String resolveTimestamp(Manifest man) {
        Attributes  attr=(man == null) ? null : man.getMainAttributes();
        return (attr == null) ? null : attr.getValue(TIMESTAMP_NAME);
    }
}
