package com.velrerix.insight.agent.config;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;
import com.velrerix.insight.util.system.BasicNetworkSystemInformation;
import com.velrerix.insight.util.time.TimeUtil;

import java.util.Properties;
import java.util.UUID;

/**
 * Agent configuration factory - reads the agent configuration
 * from properties and returns its data in a bean 
 */
public final class InsightAgentConfigFactory {
    
    /**
     * Key for the number of traces the agent may send per minute
     */
    public static final String MAX_TRACES_SENT_PER_MINUTE_KEY="agent.traces.rate.initial";

    /**
     * Key for the maximum number of traces the agent may cache in memory
     * while the server is functioning in an offline mode
     */
    public static final String MAX_TRACES_IN_MEMORY_KEY="agent.trace.buffer";

    /**
     * Property to be used to overide default agent ID which is a UUID
     */
    public static final String AGENT_ID_KEY = "agent.name.override";

    /**
     * Key for agent "hearbeat" time intervals (in seconds)
     */
    public static final String HEARTBEAT_KEY="agent.heartbeat.interval";
    public static final int DEFAULT_HEARTBEAT=15;
    
    /**
     * Key for agent collection settings sync beat (in seconds)
     */
    public static final String SYNC_PROPS_BEAT_KEY="agent.syncpropertiesbeat.interval";
    public static final int DEFAULT_SYNC_PROPS_BEAT=1800;

    /**
     * Key for the number of similar traces that may be sent per hour
     */
    public static final String REPRESENTATIVE_TRACE_RATE_HOUR_KEY="trace.filter.similar.per.hour";

    /**
     * ID to be used in case none explicitly provided
     */
    public static final String DEFAULT_SERVERID=UUID.randomUUID().toString(); 
            
    /**
     * Default max. traces cache when the server is offline
     */
    public static final int DEFAULT_MAX_TRACES_IN_MEMORY = 1000;
    
    /**
     * Default max. number of traces the agent is allowed to send to
     * dispatcher per minute
     */
    public static final int DEFAULT_MAX_TRACES_SENT_PER_MINUTE = 200;

    /**
     * Default number of similar traces that may be sent per hour
     */
    public static final int DEFAULT_TRACE_RATE_HOUR_KEY = 12; // once every 5 min.
    
    /**
     * Key for argument to override number of digesters
     */
    public static final String NUM_DIGESTERS_KEY = "agent.trace.digesters";
    public static final int DEFAULT_NUM_DIGESTERS = 1;

    /**
     * Key for argument to override number of trace queues
     */
    public static final String NUM_QUEUES_KEY = "agent.trace.queues";
    public static final int DEFAULT_NUM_QUEUES = 1;
    
    /**
     * Key for agent username/password 
     */
    public static final String INSIGHT_AGENT_AUTH_KEY = "agent.auth";
    public static final String INSIGHT_AGENT_PASS_KEY = "agent.auth.password";
    
    /**
     * Formatting pattern for dispatch host/port for a specific transport.
     * %s = transport type as lower case
     */
    private static final String INSIGHT_HOST_TEMPLATE="agent.%s.host";
    private static final String INSIGHT_PORT_TEMPLATE="agent.%s.port";
    
    /**
     * Key for determining the transport type 
     */
    public static final String INSIGHT_TRANSPORT_TYPE_KEY="insight.transport.type";
    
    /**
     * Port value that indicates the port for the transport has not yet been set
     */
    private static final int DEFAULT_PORT=-1;

    /**
     * Adapts plain Properties to a PropertySource so both inputs share one filling path.
     */
    public static InsightAgentConfig fillFromProperties(InsightAgentConfig config, Properties prop) {
    	return fillFromProperties(config, PropertiesUtil.toPropertySource(prop));
    }

    /**
     * Fills the given config in place and returns that same instance. Time values are read in
     * seconds and stored in millis, e.g. the default heartbeat of 15 becomes 15000 ms.
     */
    public static InsightAgentConfig fillFromProperties(InsightAgentConfig config, PropertySource prop) {
        config.setInsightBase(ConfigUtils.getInstance().getBaseDir());
        config.setHeartbeat(TimeUtil.secondsToMillis(PropertiesUtil.getIntProperty(prop, HEARTBEAT_KEY, DEFAULT_HEARTBEAT)));
        config.setSyncPropsBeat(TimeUtil.secondsToMillis(PropertiesUtil.getIntProperty(prop, SYNC_PROPS_BEAT_KEY, DEFAULT_SYNC_PROPS_BEAT)));
        config.setServerName(resolveAgentServerName(prop));
        // Must run after setServerName: it marks the name as default only when it equals the
        // random UUID generated for this class, so an override naming that exact UUID also counts
        // as default.
        config.setServerNameDefault(config.getServerName().getName().equals(DEFAULT_SERVERID));
        config.setMaxTracesInMemory(PropertiesUtil.getIntProperty(prop, MAX_TRACES_IN_MEMORY_KEY, DEFAULT_MAX_TRACES_IN_MEMORY));
        config.setMaxTracesSentPerMinute(PropertiesUtil.getIntProperty(prop, MAX_TRACES_SENT_PER_MINUTE_KEY, DEFAULT_MAX_TRACES_SENT_PER_MINUTE));
        // Converts a per-hour rate into a minimum gap between similar traces; the default of 12
        // per hour gives one every 5 minutes, 300000 ms.
        config.setRepresentativeTraceTimeoutMS(TimeUtil.ratePerHourToMillisInterval(PropertiesUtil.getIntProperty(prop, REPRESENTATIVE_TRACE_RATE_HOUR_KEY, DEFAULT_TRACE_RATE_HOUR_KEY)));
        config.setNumDigesters(PropertiesUtil.getIntProperty(prop, NUM_DIGESTERS_KEY, DEFAULT_NUM_DIGESTERS));
        config.setNumTraceQueues(PropertiesUtil.getIntProperty(prop, NUM_QUEUES_KEY, DEFAULT_NUM_QUEUES));
        config.setAgentUsername(prop.getProperty(INSIGHT_AGENT_AUTH_KEY));
        config.setAgentPassword(prop.getProperty(INSIGHT_AGENT_PASS_KEY));
        
        // Transport details are filled last; when no transport type is set, the host and port keep
        // whatever the config already held.
        populateTransportDetails(config,prop);
        
        return config;
    }
    
    /**
     * Builds the host and port keys from the trimmed, lower-cased transport type, e.g. a type of "
     * HTTP " reads "agent.http.host" and "agent.http.port".
     */
    public static void populateTransportDetails(InsightAgentConfig config, PropertySource props) {
        String transportType = props.getProperty(INSIGHT_TRANSPORT_TYPE_KEY);
        if (!StringUtil.isEmpty(transportType)) {
            transportType = transportType.trim().toLowerCase();
            String hostKey = String.format(INSIGHT_HOST_TEMPLATE, transportType);
            String portKey = String.format(INSIGHT_PORT_TEMPLATE, transportType);
            config.setInsightTransportHost(props.getProperty(hostKey));
            // A missing port leaves -1, which resolveNetworkSystemInformation treats as unset.
            config.setInsightTransportPort(PropertiesUtil.getIntProperty(props,portKey,DEFAULT_PORT));
        }
    }
    
    /**
     * @param config The agent's configuration
     * @return The {@link BasicNetworkSystemInformation} that should be used to resolve the application
     * name - a new instance built from the configured transport host/port if both are set,
     * otherwise {@link BasicNetworkSystemInformation#getInstance()}
     */
    public static BasicNetworkSystemInformation resolveNetworkSystemInformation(InsightAgentConfig config) {
        String transportHost = config.getInsightTransportHost();
        int transportPort = config.getInsightTransportPort();
        // Both a non-empty host and a positive port are needed; otherwise the shared default
        // instance is used.
        if ((!StringUtil.isEmpty(transportHost)) && (transportPort > 0)) {
            return new BasicNetworkSystemInformation(transportHost, transportPort);
        }
        
        return BasicNetworkSystemInformation.getInstance();
    }

    /**
     * Falls back to the per-JVM random UUID when no override is given, so unconfigured agents get
     * a name that changes on every restart.
     */
    public static ServerName resolveAgentServerName(PropertySource prop) {
        return ServerName.valueOf(prop.getProperty(AGENT_ID_KEY, DEFAULT_SERVERID));
    }
}
