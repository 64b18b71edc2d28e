package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.GenericInsightAgentPluginsHelper;
import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.agent.config.InsightAgentConfig;
import com.velrerix.insight.agent.config.InsightAgentConfigFactory;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.props.AggregateNamedPropertySource;
import com.velrerix.insight.util.system.EnvironmentSystemInformation;
import com.velrerix.insight.util.system.SystemPropertiesSystemInformation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

/**
 * Aggregated dispatch configuration: overrides first, then the plugins helper
 * settings, system properties and environment
 */
public class DispatchConfiguration extends AggregateNamedPropertySource {
	public static final String DISPATCH_TRANSPORT_PROP = "insight.dispatch.transport";
	/**
	 * Used if no settings available for {@link DispatchConfiguration#DISPATCH_TRANSPORT_PROP}
	 */
	public static final String DEFAULT_TRANSPORT_VALUE = "jmx://localhost?mbeanName='insight.agent:type=transport,flavor=jmx'&attribute='listener'";
	public static final String DISPATCH_ENCODER_PROP = "insight.dispatch.encoder";
	/**
	 * Used if no settings available for {@link DispatchConfiguration#DISPATCH_ENCODER_PROP}
	 */
	public static final String DEFAULT_ENCODER_VALUE = "noop://ignored";

	private static final class LazyFieldHolder {
		/**
		 * Lazily built on first getInstance(), so the plugins helper is resolved at that time and
		 * not when this class loads.
		 */
		private static final DispatchConfiguration INSTANCE = new DispatchConfiguration();
	}
	public static final DispatchConfiguration getInstance() {
		return LazyFieldHolder.INSTANCE;
	}

	/**
	 * Volatile lazy caches: concurrent first calls may each parse once, but all produce equal
	 * values. Later property changes are not seen.
	 */
	private volatile URI encoderURI, transportURI;
	private volatile InsightAgentConfig agentConfig;

	private DispatchConfiguration() {
		// allow program specified overrides first
		super(DispatchAgentPropertiesOverride.getInstance(),
				resolveInsightAgentPluginsHelper().getInsight(),
				SystemPropertiesSystemInformation.getInstance(),
				EnvironmentSystemInformation.getInstance());
	}

	/**
	 * @return The {@link URI} built from the value provided by the
	 *         {@link #DISPATCH_TRANSPORT_PROP} setting
	 * @throws URISyntaxException if invalid specification
	 */
	public URI getTransportURI() throws URISyntaxException {
		if (transportURI == null) {
			String uriValue = getProperty(DISPATCH_TRANSPORT_PROP, DEFAULT_TRANSPORT_VALUE);
			// A malformed value throws on every call, since the cache is set only after a
			// successful parse.
			transportURI = new URI(uriValue);
		}
		return transportURI;
	}

	/**
	 * If no explicit specification available, then use the default "noop"
	 * encoder.
	 * 
	 * @return The {@link URI} built from the value provided by the
	 *         {@link #DISPATCH_ENCODER_PROP} setting
	 * @throws URISyntaxException if invalid specification
	 */
	public URI getEncoderURI() throws URISyntaxException {
		if (encoderURI == null) {
			String uriValue = getProperty(DISPATCH_ENCODER_PROP, DEFAULT_ENCODER_VALUE);
			encoderURI = new URI(uriValue);
		}
		return encoderURI;
	}

	/**
	 * @return A {@link ServerName} used as an identifier for the originator
	 *         server of the data
	 */
	public ServerName getServerName() {
		InsightAgentConfig config = getInsightAgentConfig();
		return config.getServerName();
	}

	/**
	 * @return Initialized {@link InsightAgentConfig} instance
	 */
	public InsightAgentConfig getInsightAgentConfig() {
		if (agentConfig == null) {
			// Built once from this aggregate, so overrides take precedence over system properties
			// and environment.
			agentConfig = InsightAgentConfigFactory.fillFromProperties(new InsightAgentConfig(), this);
		}

		return agentConfig;
	}

	/**
	 * @return Effective {@link InsightAgentPluginsHelper} instance - never
	 *         {@code null}
	 */
	public static InsightAgentPluginsHelper resolveInsightAgentPluginsHelper() {
		// Falls back to the generic helper when none is registered, so the aggregate always gets a
		// non-null helper.
		InsightAgentPluginsHelper helper = InsightAgentPluginsHelper.getRegisteredInsightAgentPluginsHelper();
		if (helper == null) {
			Logger logger = Logger.getLogger(DispatchConfiguration.class.getName());
			logger.warning("No current plugins helper - using default");
			return GenericInsightAgentPluginsHelper.getInstance();
		} else {
			return helper;
		}
	}
}
