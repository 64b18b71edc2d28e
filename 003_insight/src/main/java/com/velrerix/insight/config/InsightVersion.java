/*
 * Immutable value pairing a version string with a build timestamp, where equality and hashing
 * depend on both strings.
 */
package com.velrerix.insight.config;

/**
 * Provides version information about this agent
 */
public class InsightVersion {

    private final String versionString;
    private final String buildTimestamp;

    public InsightVersion(String versionString, String buildTimestamp) {
        this.versionString = versionString;
        this.buildTimestamp = buildTimestamp;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getBuildTimestampString() {
        return buildTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InsightVersion that = (InsightVersion) o;

        // Two instances are equal only when both the timestamp and the version string match by
        // String.equals.
        if (!buildTimestamp.equals(that.buildTimestamp)) return false;
        if (!versionString.equals(that.versionString)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 * version hash + timestamp hash, so instances that are equal under equals
        // share a hash code.
        int result = versionString.hashCode();
        result = 31 * result + buildTimestamp.hashCode();
        return result;
    }
}
