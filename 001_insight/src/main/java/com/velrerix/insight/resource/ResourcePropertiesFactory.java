package com.velrerix.insight.resource;

import com.velrerix.insight.config.DispatchAgentSystemInformation;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.system.AggregatingSystemInformation;
import com.velrerix.insight.util.system.EnvironmentSystemInformation;
import com.velrerix.insight.util.system.RuntimeSystemInformation;
import com.velrerix.insight.util.system.SystemInformation;
import com.velrerix.insight.util.system.SystemPropertiesSystemInformation;

import java.util.Date;
import java.util.Map;

/**
 * Builds ResourceProperties stamped with a creation date and filled from SystemInformation
 * sources.
 */
public class ResourcePropertiesFactory {
    public static final ResourcePropertiesFactory DEFAULT=new ResourcePropertiesFactory();

    public ResourceProperties createProperties (ResourceKey key) {
        ResourceProperties res=new ResourceProperties(key);
        // Stored as important, in Date.toString form using the JVM's default time zone.
        res.setProperty("date.creation", new Date(System.currentTimeMillis()).toString(), true);

        return res;
    }

    /**
     * Creates a {@link ResourceProperties} object from the current JVM runtime and the information
     * provided by the {@link SystemInformation}. The method creates a {@link ResourceKey} based on the
     * provided {@link ServerName} and assumes that the {@link SystemInformation} reflects the <U>current</U>
     * machine/process information.
     * @param serverName The {@link ServerName} associated with the process/machine
     * @param sysInfo The {@link SystemInformation} used to extract the server related properties to load
     * into the returned result
     * @return The {@link ResourceProperties} result
     * @see ServerName#makeKey()
     * @see #createPropertiesForThisServer(ResourceKey, SystemInformation)
     */
    public ResourceProperties createPropertiesForThisServer (ServerName serverName, SystemInformation sysInfo) {
        return createPropertiesForThisServer(serverName.makeKey(), sysInfo);
    }
    
    /**
     * Creates a {@link ResourceProperties} object from the current JVM runtime and the information
     * provided by the {@link SystemInformation}. The method assumes that the {@link SystemInformation}
     * reflects the <U>current</U> machine/process information.
     * @param key The {@link ResourceKey} to use
     * @param sysInfo The {@link SystemInformation} used to extract the server related properties to load
     * into the returned result
     * @return The {@link ResourceProperties} result
     */
    public ResourceProperties createPropertiesForThisServer (ResourceKey key, SystemInformation sysInfo) {
        // The caller's sysInfo is combined with the JVM runtime, system property and environment
        // sources.
        return createPropertiesFromSystemInformation(key, new AggregatingSystemInformation(
                RuntimeSystemInformation.getInstance(), SystemPropertiesSystemInformation.getInstance(),
                    EnvironmentSystemInformation.getInstance(), sysInfo));
    }

    /**
     * @param serverName The {@link ServerName} for which the instance is to be created
     * @param sysInfo The {@link SystemInformation} instance to use for <U>important</U> input
     * @return The {@link ResourceProperties} object byproduct
     * @see #createPropertiesFromSystemInformation(ResourceKey, SystemInformation)
     */
    public ResourceProperties createServerPropertiesFromSystemInformation (ServerName serverName, SystemInformation sysInfo) {
        return createPropertiesFromSystemInformation(serverName.makeKey(), sysInfo);
    }

    /**
     * @param key The {@link ResourceKey} for which the instance will be created
     * @param sysInfo The {@link SystemInformation} instance to use for <U>important</U> input
     * @return The {@link ResourceProperties} object byproduct
     * @see #createProperties(ResourceKey)
     * @see #addSystemInfoProperties(ResourceProperties, SystemInformation)
     */
    public ResourceProperties createPropertiesFromSystemInformation (ResourceKey key, SystemInformation sysInfo) {
        ResourceProperties    props=createProperties(key);
        // Adds every entry as not important; a source key equal to "date.creation" would overwrite
        // the stamp and clear its flag.
        addSystemInfoProperties(props, sysInfo);
        // NOTE: we mark the agent-specific system properties as important
        props.setImportant(DispatchAgentSystemInformation.IMPORTANT_PROPS, true);

        return props;
    }

    public ResourceProperties addSystemInfoProperties (ResourceProperties props, SystemInformation sysInfo) {
        Map<String,String>        sysProps=sysInfo.getProperties();
        ResourceProperties    updated=addProperties(props, sysProps);

        return updated;
    }

    /**
     * Every entry is stored as not important, and existing keys also have their flag cleared.
     * Returns the same object it was given.
     */
    public ResourceProperties addProperties (ResourceProperties rProps, Map<String,String> mProps) {
        for (Map.Entry<String,String> ent : mProps.entrySet()) {
            rProps.setProperty(ent.getKey(), ent.getValue(), false);
        }

        return rProps;
    }
}
