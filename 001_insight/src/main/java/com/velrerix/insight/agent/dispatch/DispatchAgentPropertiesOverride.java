/*
 * Loads an optional properties file named by a system property and serves its entries as a
 * property source; when no path is given or loading fails, it answers as empty. The constructors
 * chain from path to resolved file to loaded Properties, and a null at any step passes through to
 * leave props null.
 */
package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;
import com.velrerix.insight.util.system.AbstractSystemInformation;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Loads &amp; holds system properties that should override any others
 */
public class DispatchAgentPropertiesOverride extends AbstractSystemInformation implements NamedPropertySource {
	/**
	 * Name of the system property that may point to a properties file
	 * containing values that override <B>any</B> other
	 */
	public static final String PROPS_FILE_PROP="insight.dispatch.properties";
	/**
	 * Built eagerly when the class initializes, so the system property is read once and setting it
	 * later has no effect on this instance.
	 */
	private static final DispatchAgentPropertiesOverride	INSTANCE=new DispatchAgentPropertiesOverride();
	public static final DispatchAgentPropertiesOverride getInstance() {
		return INSTANCE;
	}
	
	private final Properties	props;
	DispatchAgentPropertiesOverride() {
		this(System.getProperty(PROPS_FILE_PROP));
	}
	
	DispatchAgentPropertiesOverride(PropertySource source) {
		this(source.getProperty(PROPS_FILE_PROP));
	}
	
	DispatchAgentPropertiesOverride(String path) {
		// An empty or null path means no file, which leaves props null.
		this(StringUtil.isEmpty(path) ? null : FileUtil.resolveAbsoluteFile(ConfigUtils.getInstance().getConfDir(), path));
	}
	
	DispatchAgentPropertiesOverride(File file) {
		this((file == null) ? null : loadFromFile(file));
	}
	
	DispatchAgentPropertiesOverride(Properties propValues) {
		super("");
		props = propValues;
	}

	@Override
	public String getProperty(String name) {
		return getProperty(name, null);
	}

	@Override
	public String getProperty(String name, String defaultValue) {
		// With no file loaded this returns null even when a default value is given.
		return (props == null) ? null : props.getProperty(name, defaultValue);
	}

	@Override
	public Collection<String> getPropertyNames() {
		return (props == null) ? Collections.<String>emptySet() : PropertiesUtil.propertiesNames(props);
	}
	
	@Override
	public Map<String,String> getProperties(Map<String,String> existingProperties) {
		// The map argument is not used; the result is built from this source alone.
		return (props == null) ? Collections.<String,String>emptyMap() : PropertiesUtil.toPropertiesMap(this);
	}

	@Override
	public <A extends Appendable> A appendProperties(A sb) throws IOException {
		return PropertiesUtil.appendProperties(sb, this);
	}
	
	@Override
	public String toString() {
		return String.valueOf(props);
	}

	private static Properties loadFromFile (File file) {
		try {
			return PropertiesUtil.loadFromFile(file);
		} catch(Exception e) {
			Logger logger = Logger.getLogger(DispatchAgentPropertiesOverride.class.getName());
			logger.warning("Failed(" + e.getClass().getSimpleName() + ")" 
						 + " to load properties from " + file + ": " + e.getMessage());
			// A load failure is logged and becomes null, leaving the instance empty instead of
			// failing construction of the singleton.
			return null;
		}
	}
}
