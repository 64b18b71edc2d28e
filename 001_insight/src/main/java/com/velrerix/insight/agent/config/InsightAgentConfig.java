package com.velrerix.insight.agent.config;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.io.File;

/**
 * Mutable bean holding the agent settings read from properties. Equality covers every field except
 * the username and password, so two configs differing only in credentials compare equal.
 */
public class InsightAgentConfig {
    
    private File insightBase;
    
    private boolean serverNameDefault;
    
    private long heartbeat;

    private long syncPropsBeat;

    private ServerName serverName;
    
    private int maxTracesInMemory;
    
    private int maxTracesSentPerMinute;
    
    private long representativeTraceTimeoutMS;
    
    private int numDigesters;
    
    private int numTraceQueues;
    
    private String agentUsername;
    
    private String agentPassword;
    
    private int transportPort;
    
    private String transportHost;
    
    public InsightAgentConfig() {
        super();
    }

    public void setInsightBase(File baseDir) {
        insightBase = baseDir;
    }
    
    public File getInsightBase() {
        return insightBase;
    }
    
    /**
     * Derived on every call from the base directory, so it follows later changes to it; with a
     * null base the result is a relative "data" file.
     */
    public File getInsightData() {
        return new File(insightBase, "data");
    }
    
    public void setServerNameDefault(boolean defaultName) {
        serverNameDefault = defaultName;
    }
    
    public boolean isServerNameDefault() {
        return serverNameDefault;
    }
    
    /**
     * @return Heartbeat interval for registering or resuming agent connection with
     * dispatcher - in millisec.
     */
    public long getHeartbeat() {
        return heartbeat;
    }

    /**
     * @param msValue Heartbeat interval for registering or resuming agent connection with
     * dispatcher - in millisec.
     */
    public void setHeartbeat(long msValue) {
        this.heartbeat = msValue;
    }

    /**
     * @return Number of millis the agent waits before requesting a collection settings sync
     */
    public long getSyncPropsBeat() {
        return syncPropsBeat;
    }

    /**
     * @param msValue Number of millis the agent waits before requesting a collection settings sync
     */
    public void setSyncPropsBeat(long msValue) {
        syncPropsBeat = msValue;
    }

    /**
     * @return The {@code ServerName} to be used by the agent
     */
    public ServerName getServerName() {
        return serverName;
    }

    public void setServerName(ServerName name) {
        serverName = name;
    }

    /**
     * @param maxValue the maximum number of traces that should be cached in memory
     * until server is back online
     */
    public void setMaxTracesInMemory(int maxValue) {
        maxTracesInMemory = maxValue;
    }
    
    /**
     * @return the maximum number of traces that should be cached in memory
     * until server is back online
     */
    public int getMaxTracesInMemory() {
        return maxTracesInMemory;
    }

    public int getMaxTracesSentPerMinute() {
        return maxTracesSentPerMinute;
    }

    public void setMaxTracesSentPerMinute(int maxValue) {
        maxTracesSentPerMinute = maxValue;
    }

    /**
     * @return Minimum number of millis that must pass between 2 traces with the
     * same fingerprint in order for the 2nd one to be sent to the dispatcher
     */
    public long getRepresentativeTraceTimeoutMS() {
        return representativeTraceTimeoutMS;
    }
    
    public void setRepresentativeTraceTimeoutMS(long msValue) {
        representativeTraceTimeoutMS = msValue;
    }
    
    public int getNumDigesters() {
        return numDigesters;
    }
    public void setNumDigesters(int value) {
        this.numDigesters = value;
    }
    public int getNumTraceQueues() {
        return numTraceQueues;
    }
    public void setNumTraceQueues(int numQueues) {
        this.numTraceQueues = numQueues;
    }
    
    public String getAgentUsername() {
        return this.agentUsername;
    }
    
    public void setAgentUsername(String name) {
        this.agentUsername = name;
    }
    
    public String getAgentPassword() {
        return this.agentPassword;
    }
    
    public void setAgentPassword(String password) {
        this.agentPassword = password;
    }
    
    public void setInsightTransportHost(String host) {
        transportHost = host;
    }
    
    public void setInsightTransportPort(int port) {
        transportPort = port;
    }
    
    public String getInsightTransportHost() {
        return this.transportHost;
    }
    
    public int getInsightTransportPort() {
        return this.transportPort;
    }

    /**
     * Compares the base directories by absolute path, so a relative and an absolute form of the
     * same directory are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        final InsightAgentConfig other = (InsightAgentConfig) obj;
        return (getHeartbeat() == other.getHeartbeat())
            && (getSyncPropsBeat() == other.getSyncPropsBeat())
            && (getMaxTracesInMemory() == other.getMaxTracesInMemory())
            && (getMaxTracesSentPerMinute() == other.getMaxTracesSentPerMinute())
            && (getNumDigesters() == other.getNumDigesters())
            && (getNumTraceQueues() == other.getNumTraceQueues())
            && (getRepresentativeTraceTimeoutMS() == other.getRepresentativeTraceTimeoutMS())
            && (isServerNameDefault() == other.isServerNameDefault())
            && ObjectUtil.typedEquals(getServerName(), other.getServerName())
            && ObjectUtil.typedEquals(getInsightTransportHost(), other.getInsightTransportHost())
            && (getInsightTransportPort() == other.getInsightTransportPort())
            && (0 == FileUtil.compareByAbsolutePath(getInsightBase(), other.getInsightBase()));
    }

    /**
     * Must stay consistent with equals: any field added to one must be added to the other, and the
     * credentials stay out of both.
     */
    @Override
    public int hashCode() {
        // not including username/password
        int result = getNumDigesters();
        result = 31 * result + getNumTraceQueues();
        result = 31 * result + MathUtil.hashValue(getHeartbeat());
        result = 31 * result + MathUtil.hashValue(getSyncPropsBeat());
        result = 31 * result + ObjectUtil.hashCode(getServerName());
        result = 31 * result + getMaxTracesInMemory();
        result = 31 * result + getMaxTracesSentPerMinute();
        result = 31 * result + (isServerNameDefault() ? 1 : 0);
        result = 31 * result + MathUtil.hashValue(getRepresentativeTraceTimeoutMS());
        result = 31 * result + ObjectUtil.hashCode(getInsightTransportHost());
        // The base directory is left out of the hash even though equals compares it; that is
        // allowed, since equal objects still hash alike.
        result = 31 * result + MathUtil.hashValue(getInsightTransportPort());
        return result;
    }
}
