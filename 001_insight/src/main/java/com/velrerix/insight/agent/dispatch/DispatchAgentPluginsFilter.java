package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.plugin.InsightPluginDescriptorParser;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.AggregatePropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * As the name implies, this <code>FileFilter</code> accepts/rejects plugin files and folders based on its 
 * own logic. Specifically, it can be configured with values that specify whether to accept the default
 * plugin resources or not, taking the default to be "accept all". Also, it can be configured to specify
 * which plugins to accept/reject so that if the default is "reject all", then it is possible to specify
 * which plugins to accept/reject on a per-plugin basis.
 * <P>
 * The configuration is a simple name=value properties entry keyed by the configuration name for
 * each plugin, prefixed by a known string. For example:<br>
 * {@code insight.agent.plugins.helper.filter.common-1.0.rev.11} = false
 * {@code insight.agent.plugins.helper.filter.all} = false
 * <BR/>
 */
public class DispatchAgentPluginsFilter implements FileFilter {
	/**
	 * Default prefix for the filter configuration - e.g.
	 * {@code insight.agent.plugins.helper.filter.common-1.0.rev.11=false}
	 */
	public static final String PLUGIN_FILTER_NAME_PREFIX="insight.agent.plugins.helper.filter.";
	/**
	 * Used to decide on the default action for a plugin resource if it has no entry of its own:
	 * <UL>
	 * 	<LI>{@code true} - reject</LI>
	 * 	<LI>otherwise - accept</LI>
	 * </UL>
	 * 
	 */
	public static final String PLUGIN_FILTER_DEFAULT_SETTING=PLUGIN_FILTER_NAME_PREFIX + "all";
	/**
	 * Never null; the constructor rejects a null source.
	 */
	private final PropertySource props;
	
	public DispatchAgentPluginsFilter () {
		// Override file entries take precedence over the general configuration for filter keys.
		this(new AggregatePropertySource(DispatchAgentPropertiesOverride.getInstance(), ConfigUtils.getInstance()));
	}

	DispatchAgentPluginsFilter (Map<String,String> source) {
		this(PropertiesUtil.toPropertySource(source));
	}

	DispatchAgentPluginsFilter (PropertySource source) {
		props = source;
		if (props == null) {
			throw new IllegalStateException("No property source");
		}
	}
	
	/* 
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept (File pathname) {
		if (null == pathname) {
			return false;
		}

		// Missing paths are rejected before any descriptor parsing is attempted.
		if (!pathname.exists()) {
			return false;
		}

		if (pathname.isFile()) {
			return acceptFile(pathname);
		}

		if (pathname.isDirectory()) {
			return acceptFolder(pathname);
		}
		
		Logger log = Logger.getLogger(getClass().getName());
		log.warning("accept(" + pathname + ") neither folder nor file");
		// Paths that exist but are neither a file nor a folder are accepted, after a warning.
		return true;
	}

	boolean acceptFile (File pathname) {
		try {
			// On a parse failure this falls through to a name-derived descriptor, so a broken jar
			// is still filtered by its file name.
			return accept(pathname, InsightPluginDescriptorParser.extractPluginDescriptor(pathname));
		} catch(Exception e) {
			Logger log = Logger.getLogger(getClass().getName());
			log.warning("acceptFile(" + pathname + ")"
						+ " failed (" + e.getClass().getSimpleName() + ")"
						+ " to extract plugin descriptor: " + e.getMessage());
		}
		
		// extract/generate a minimal descriptor from the file-name
		return accept(pathname, createPluginDescriptorPlaceholder(pathname.getName()));
	}

	boolean acceptFolder (File pathname) {
		// Folders have no descriptor to read, so the folder name is the plugin key and the version
		// is UNKNOWN.
		return accept(pathname, new PluginDescriptor(pathname.getName(), UNKNOWN_VERSION, pathname.getAbsolutePath(), pathname.toURI().toString()));
	}

	boolean accept (File file, PluginDescriptor desc) {
		String pluginKey=createPluginDescriptorKey(desc), 
			   value=StringUtil.isEmpty(pluginKey) ? null : props.getProperty(pluginKey);
		if (StringUtil.isEmpty(value)) {	// if no setting for specific plugin, resort to default action
			value = props.getProperty(PLUGIN_FILTER_DEFAULT_SETTING, "false");
		}
		// The setting means "reject": true rejects the plugin, and a missing or false value
		// accepts it.
		return !Boolean.parseBoolean(value);
	}
	
	static final String UNKNOWN_VERSION="UNKNOWN";
	static final String INSIGHT_PREFIX="insight-", PLUGIN_PREFIX="plugin-";
	static final List<String> PREFIXES=Collections.unmodifiableList(Arrays.asList(INSIGHT_PREFIX, PLUGIN_PREFIX));
	/**
	 * Returns null for an empty name. Example: "insight-foo-bar-1.0-rc.jar" becomes name "foo-bar"
	 * and version "1.0-rc".
	 */
	static PluginDescriptor createPluginDescriptorPlaceholder (String fileName) {
		if (StringUtil.isEmpty(fileName)) {
			return null;
		}

		String name = fileName;
		// Prefixes are stripped in list order, so "insight-plugin-x" loses both, while
		// "plugin-insight-x" loses only "plugin-".
		for (String prefix : PREFIXES) {
			if (name.startsWith(prefix)) {
				name = name.substring(prefix.length());
			}
		}
		
		if (FileUtil.isJarFileName(name)) {
			name = name.substring(0, name.length() - ".jar".length());
		}

		int curPos = name.indexOf('-');
		// A leading dash (position 0) counts as no separator, so the whole name is kept.
		if (curPos <= 0) {	// no dash separating a name from a version
			return new PluginDescriptor(name, UNKNOWN_VERSION, fileName, "");
		}
		
		/*
		 * Since the version might contain dashes, look for the first
		 * occurrence of a dash that is followed by a digit
		 */
		for ( ; curPos + 1 < name.length(); ) {
			if (Character.isDigit(name.charAt(curPos+1))) {
				return new PluginDescriptor(name.substring(0, curPos), name.substring(curPos+1), fileName, "");
			}
			
			int nextPos=name.indexOf('-', curPos+1);
			// indexOf returns -1 when no further dash exists, which ends the scan.
			if (nextPos <= curPos) {	// i.e., reached end of string
				break;
			}
			// if didn't find next suspect then keep looking from where we left
			curPos = nextPos;
		}

		// no digits after dash found
		return new PluginDescriptor(name, UNKNOWN_VERSION, fileName, "");
	}
	
	static final String createPluginDescriptorKey (PluginDescriptor desc) {
		return createPluginDescriptorKey((desc == null) ? null : desc.getName());
	}

	static final String createPluginDescriptorKey (String pluginName) {
		if (StringUtil.isEmpty(pluginName)) {
			return null;
		}
		
		return PLUGIN_FILTER_NAME_PREFIX + pluginName;
	}
}
