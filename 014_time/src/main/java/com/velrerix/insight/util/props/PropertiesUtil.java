package com.velrerix.insight.util.props;

import com.velrerix.insight.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class PropertiesUtil {
	/**
	 * Throws so that even a reflective instantiation fails.
	 */
	private PropertiesUtil() {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The value of the property - the default if the property is missing
	 * or empty, {@code true} only for &quot;true&quot; and {@code false} only for
	 * &quot;false&quot; (case insensitive); any other value yields the default
	 */
	public static boolean getBooleanProperty(PropertySource source, String name, boolean defaultValue) {
		String value = getTrimmedProperty(source, name);
		if (value == null) {
			return defaultValue;
		}

		// The default picks the word that is checked: with default true only "false" gives false,
		// so "yes" gives true; with default false "yes" gives false.
		return defaultValue ? !"false".equalsIgnoreCase(value) : "true".equalsIgnoreCase(value);
	}

	/**
	 * @return The value of the property - the default if the property is missing or empty
	 * @throws NumberFormatException if the value is not an integer
	 */
	public static int getIntProperty(PropertySource source, String name, int defaultValue) {
		String value = getTrimmedProperty(source, name);
		// The value is trimmed first, so " 42 " gives 42.
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * @return The value of the property - the default if the property is missing or empty
	 * @throws NumberFormatException if the value is not an integer
	 */
	public static long getLongProperty(PropertySource source, String name, long defaultValue) {
		String value = getTrimmedProperty(source, name);
		return (value == null) ? defaultValue : Long.parseLong(value);
	}

	private static String getTrimmedProperty(PropertySource source, String name) {
		String value = source.getProperty(name);
		value = (value == null) ? null : value.trim();
		// A whitespace-only value counts as missing and yields the default.
		return ((value == null) || value.isEmpty()) ? null : value;
	}

	public static Properties loadFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return loadFromInputStream(in);
		}
	}

	public static Properties loadFromInputStream(InputStream in) throws IOException {
		Properties props = new Properties();
		props.load(in);
		return props;
	}

	public static NamedPropertySource loadSourceFromFile(File file) throws IOException {
		return toPropertySource(loadFromFile(file));
	}

	public static NamedPropertySource loadSourceFromURL(URL url) throws IOException {
		// The stream is closed once loaded; the returned source reads the loaded copy.
		try (InputStream in = url.openStream()) {
			return toPropertySource(loadFromInputStream(in));
		}
	}

	public static Collection<String> propertiesNames(Properties props) {
		// Only entries whose key and value are both strings, names from the defaults included.
		return props.stringPropertyNames();
	}

	/**
	 * @return A map of all the names of the source to their values (which may be {@code null})
	 */
	public static Map<String,String> toPropertiesMap(NamedPropertySource source) {
		// TreeMap sorts by name and rejects a null name.
		Map<String,String> result = new TreeMap<String,String>();
		for (String name : source.getPropertyNames()) {
			result.put(name, source.getProperty(name));
		}

		return result;
	}

	/**
	 * Appends a &quot;name=value&quot; line for each of the source's names
	 */
	public static <A extends Appendable> A appendProperties(A sb, NamedPropertySource source) throws IOException {
		for (String name : source.getPropertyNames()) {
			// Values are written as they are, a null one as "null"; names come in the source's own
			// order.
			sb.append(name).append('=').append(source.getProperty(name)).append(System.lineSeparator());
		}

		return sb;
	}

	/**
	 * @return A live view of the properties
	 */
	public static NamedPropertySource toPropertySource(final Properties props) {
		return new NamedPropertySource() {
			@Override
			public String getProperty(String name) {
				// Properties.getProperty also looks in the defaults, matching stringPropertyNames.
				return props.getProperty(name);
			}

			@Override
			public Collection<String> getPropertyNames() {
				// stringPropertyNames is computed on each call, giving the names present at that
				// moment.
				return props.stringPropertyNames();
			}
		};
	}

	/**
	 * @return A live view of the map
	 */
	public static NamedPropertySource toPropertySource(final Map<String,String> props) {
		return new NamedPropertySource() {
			@Override
			public String getProperty(String name) {
				return props.get(name);
			}

			@Override
			public Collection<String> getPropertyNames() {
				// The map's live key set: later changes to the map show through it.
				return props.keySet();
			}
		};
	}

	/**
	 * @return The parameters of the URL's query as properties
	 */
	public static NamedPropertySource toPropertySource(URL url) {
		// URI.create throws IllegalArgumentException if the URL's text is not a valid URI.
		return toPropertySource(StringUtil.parseURIQuery(URI.create(url.toExternalForm())));
	}
}
