/*
 * Serves three agent properties, namely the version string, the build timestamp and the creation
 * date, as a named property source. The version comes from the InsightVersion given at
 * construction, and the date is captured when the object is built. The single-argument getProperty
 * resolves each name. The defaulted lookup builds on it, while getProperties and appendProperties
 * hand this object to PropertiesUtil. getPropertyNames publishes the same three names that
 * getProperty recognises.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.system.AbstractSystemInformation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DispatchAgentSystemInformation extends AbstractSystemInformation implements NamedPropertySource {
    public static final List<String> IMPORTANT_PROPS =
        Collections.unmodifiableList(Arrays.asList(
                "pwd",
                "java.maxMemory",
                "system.net.ip",
                "system.net.mac",
                "system.net.default.route.ip",
                "system.net.connecting.ip",
                "system.net.name",
                "java.pid",
                "catalina.base",
                "system.net.listeners"
        ));

    private final InsightVersion version;
    /**
     * Captured once at construction, so date.creation reports the same instant on every lookup.
     */
    private final Date creationDate = new Date(System.currentTimeMillis());

    public DispatchAgentSystemInformation(InsightVersion versionData) {
        super(""); // we do not use the inherited properties

        version = versionData;
        // Throwing here aborts construction, so no instance ever holds a null version for
        // getProperty to dereference.
        if (versionData == null) {
            throw new IllegalStateException("No version information");
        }
    }

    /*
     * @see com.velrerix.insight.util.props.PropertySource#getProperty(java.lang.String, java.lang.String)
     */
    @Override
    public String getProperty(String name, String defaultValue) {
        String value=getProperty(name);
        // Unknown names fall back to the default; for example, getProperty("pwd", "x") returns "x"
        // because pwd is not one of the three handled names.
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /*
     * @see com.velrerix.insight.util.props.PropertySource#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String name) {
        // Null or empty names are rejected instead of being treated as unknown.
        if (StringUtil.isEmpty(name)) {
            throw new IllegalArgumentException("No property name");
        }

        InsightVersion versionData = getInsightVersion();
        if ("insight.agent.version".equals(name)) {
            return versionData.getVersionString();
        } else if ("insight.agent.buildTimestamp".equals(name)) {
            return versionData.getBuildTimestampString();
        } else if ("date.creation".equals(name)) {
            return creationDate.toString();
        }

        // Any other name, including every entry of IMPORTANT_PROPS, yields null.
        return null;
    }

    /*
     * @see com.velrerix.insight.util.props.PropertySource#getProperties(java.util.Map)
     */
    @Override
    public Map<String, String> getProperties(Map<String, String> existingProperties) {
        return PropertiesUtil.toPropertiesMap(this);
    }

    /*
     * @see com.velrerix.insight.util.props.PropertySource#appendProperties(java.lang.Appendable)
     */
    @Override
    public <A extends Appendable> A appendProperties(A sb) throws IOException {
        return PropertiesUtil.appendProperties(sb, this);
    }

    /*
     * @see com.velrerix.insight.util.props.NamedPropertySource#getPropertyNames()
     */
    @Override
    public Collection<String> getPropertyNames() {
        return PROPS_NAMES;
    }

    /**
     * getPropertyNames returns this list, so it should match the names getProperty handles.
     */
    static final Collection<String>   PROPS_NAMES=
            Collections.unmodifiableList(
                Arrays.asList(
                    "insight.agent.version",
                    "insight.agent.buildTimestamp",
                    "date.creation"
                    ));

    public Date getCreationDate() {
        // Hands out a copy, since Date is mutable and the stored instant must not change.
        return (Date) creationDate.clone();
    }

    public InsightVersion getInsightVersion() {
        return version;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getInsightVersion();
    }
}
