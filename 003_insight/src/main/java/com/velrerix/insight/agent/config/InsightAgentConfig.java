/*
 * Holds the agent's settings as a plain mutable bean: digester and trace-queue counts, the
 * heartbeat, server naming, trace limits, a dashboard URI, a base directory and login credentials.
 * Each field is written and read through a matching setter and getter with no validation, so zero,
 * negative or null values are stored as given. equals and hashCode cover the same ten
 * non-credential fields, which keeps the two consistent. The username and password are transient,
 * so serialization drops them, and both methods ignore them.
 */
package com.velrerix.insight.agent.config;

import com.velrerix.insight.intercept.server.ServerName;

import java.io.File;
import java.io.Serializable;

/**
 * Repository of agent configuration information.
 */
public class InsightAgentConfig implements Serializable {
	
	private static final long serialVersionUID = 2962182522886516015L;
	private int numDigesters;
    private int numTraceQueues;
    private long heartbeat;
    private ServerName serverName;
    private int maxTracesInMemory;
    private int maxTracesSentPerMinute;
    /**
     * Set only through setServerNameDefault and kept apart from serverName itself; it takes part
     * in equals and hashCode like the other fields.
     */
    private boolean serverNameDefault;
    
    private long representativeTraceTimeoutMS;
    
    private String insightDashboardURI;
    
    private File insightBase;

    /**
     * Transient, so the credentials are not written out when the config is serialized and come
     * back null after deserialization.
     */
    private transient String agentUsername;
    private transient String agentPassword;

    public void setInsightBase(File insightBase) {
        this.insightBase = insightBase;
    }
    
    public File getInsightBase() {
        return insightBase;
    }

    public File getInsightData() {
        // Builds the path of a "data" child of insightBase on each call without touching the file
        // system. If insightBase is null, java.io.File treats the result as the relative path
        // "data".
        return new File(insightBase, "data");
    }
    
    public void setServerNameDefault(boolean nameIsDefault) {
    	serverNameDefault = nameIsDefault;
    }
    
    public boolean isServerNameDefault() {
    	return serverNameDefault;
    }
    
    public long getHeartbeat() {
        return heartbeat;
    }
    public void setHeartbeat(long heartbeat) {
        this.heartbeat = heartbeat;
    }
    public String getInsightDashboardURI() {
        return insightDashboardURI;
    }

    /**
     * The parameter is named insightHost, but the value is stored and returned unchanged as the
     * dashboard URI.
     */
    public void setInsightDashboardURI(String insightHost) {
        this.insightDashboardURI = insightHost;
    }

    public ServerName getServerName() {
        return serverName;
    }
    public void setServerName(ServerName name) {
        this.serverName = name;
    }
    /**
     * The parameter is named maxTracesInBuffer, but the value lands in maxTracesInMemory.
     */
    public void setMaxTracesInMemory(int maxTracesInBuffer) {
        this.maxTracesInMemory = maxTracesInBuffer;
    }
    
    public int getMaxTracesInMemory() {
        return maxTracesInMemory;
    }
    
    public int getMaxTracesSentPerMinute() {
        return maxTracesSentPerMinute;
    }
    
    public void setMaxTracesSentPerMinute(int maxTracesSentPerMinute) {
        this.maxTracesSentPerMinute = maxTracesSentPerMinute;
    }

    public long getRepresentativeTraceTimeoutMS() {
        return representativeTraceTimeoutMS;
    }

    public void setRepresentativeTraceTimeoutMS(long  representativeTraceTimeoutMS) {
        this.representativeTraceTimeoutMS = representativeTraceTimeoutMS;
    }

    /**
     * @return the numDigesters
     */
    public int getNumDigesters() {
        return numDigesters;
    }

    /**
     * @param numDigesters the numDigesters to set
     */
    public void setNumDigesters(int numDigesters) {
        this.numDigesters = numDigesters;
    }

    /**
     * @return the numTraceQueues
     */
    public int getNumTraceQueues() {
        return numTraceQueues;
    }

    /**
     * @param numTraceQueues the numTraceQueues to set
     */
    public void setNumTraceQueues(int numTraceQueues) {
        this.numTraceQueues = numTraceQueues;
    }

    /**
     * @return the agentUsername
     */
    public String getAgentUsername() {
        return agentUsername;
    }

    /**
     * @param agentUsername the agentUsername to set
     */
    public void setAgentUsername(String agentUsername) {
        this.agentUsername = agentUsername;
    }

    /**
     * @return the agentPassword
     */
    public String getAgentPassword() {
        return agentPassword;
    }

    /**
     * @param agentPassword the agentPassword to set
     */
    public void setAgentPassword(String agentPassword) {
        this.agentPassword = agentPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain InsightAgentConfig, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        InsightAgentConfig that = (InsightAgentConfig) o;

        if (heartbeat != that.heartbeat) return false;
        if (maxTracesInMemory != that.maxTracesInMemory) return false;
        if (maxTracesSentPerMinute != that.maxTracesSentPerMinute) return false;
        if (numDigesters != that.numDigesters) return false;
        if (numTraceQueues != that.numTraceQueues) return false;
        if (representativeTraceTimeoutMS != that.representativeTraceTimeoutMS) return false;
        if (serverNameDefault != that.serverNameDefault) return false;
        // Reference fields are compared null-safely: two nulls match, a null and a non-null do
        // not, and otherwise the field's own equals decides.
        if (insightDashboardURI != null ? !insightDashboardURI.equals(that.insightDashboardURI)
                                        : that.insightDashboardURI != null) return false;
        if (serverName != null ? !serverName.equals(that.serverName) : that.serverName != null) return false;
        if (insightBase != null ? !insightBase.equals(that.insightBase) : that.insightBase != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = numDigesters;
        result = 31 * result + numTraceQueues;
        // Folds the 64-bit heartbeat into an int by XORing its high word into its low word. For
        // heartbeat 5000 the high word is zero, so the term added is 5000.
        result = 31 * result + (int) (heartbeat ^ (heartbeat >>> 32));
        result = 31 * result + (serverName != null ? serverName.hashCode() : 0);
        result = 31 * result + maxTracesInMemory;
        result = 31 * result + maxTracesSentPerMinute;
        // Booleans contribute 1 or 0, and null references contribute 0, matching the null handling
        // in equals.
        result = 31 * result + (serverNameDefault ? 1 : 0);
        result = 31 * result + (int) (representativeTraceTimeoutMS ^ (representativeTraceTimeoutMS >>> 32));
        result = 31 * result + (insightDashboardURI != null ? insightDashboardURI.hashCode() : 0);
        result = 31 * result + (insightBase != null ? insightBase.hashCode() : 0);
        return result;
    }
}
