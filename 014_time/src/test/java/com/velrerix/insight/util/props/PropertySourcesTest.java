/*
 * Exercises property sources built from Properties objects and maps, an aggregate of several
 * sources, and PropertiesUtil's int, long and boolean lookups with their defaults.
 */
package com.velrerix.insight.util.props;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class PropertySourcesTest {
	@Test
	public void testAggregateFirstSourceHavingValueWins() {
		Properties overrides = new Properties();
		overrides.setProperty("a", "1");
		Map<String,String> config = new LinkedHashMap<String,String>();
		config.put("a", "2");
		config.put("b", " 3 ");
		NamedPropertySource source = new AggregateNamedPropertySource(
				PropertiesUtil.toPropertySource(overrides), PropertiesUtil.toPropertySource(config));

		// The overrides source comes first, so its 1 hides the map's 2.
		assertEquals("1", source.getProperty("a", "x"));
		// The value is trimmed before parsing, so " 3 " reads as 3.
		assertEquals(3, PropertiesUtil.getIntProperty(source, "b", 0));
		assertNull(source.getProperty("c"));
		assertEquals("x", source.getProperty("c", "x"));
		// Names come from both sources in order, and the shared key a is listed once.
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(source.getPropertyNames().toArray()));
	}

	@Test
	public void testTypedLookupsUseDefaultWhenMissingOrEmpty() {
		Map<String,String> config = new LinkedHashMap<String,String>();
		config.put("empty", " ");
		config.put("long", "5000000000");
		PropertySource source = PropertiesUtil.toPropertySource(config);

		assertEquals(7, PropertiesUtil.getIntProperty(source, "missing", 7));
		// A value of only spaces counts as missing and yields the default.
		assertEquals(7, PropertiesUtil.getIntProperty(source, "empty", 7));
		// Five billion exceeds the int range, so only the long lookup can read it.
		assertEquals(5000000000L, PropertiesUtil.getLongProperty(source, "long", 1L));
		assertTrue(PropertiesUtil.getBooleanProperty(source, "missing", true));
	}

	@Test(expected = NumberFormatException.class)
	public void testMalformedIntThrows() {
		// A malformed number throws instead of falling back to the default.
		PropertiesUtil.getIntProperty(PropertiesUtil.toPropertySource(Map.of("n", "12abc")), "n", 7);
	}

	@Test
	public void testOnlyExplicitOppositeBooleanOverridesDefault() {
		// Case is ignored for true and false, while other text such as yes leaves the default in
		// place, as the two lookups of bad show.
		PropertySource source = PropertiesUtil.toPropertySource(Map.of("off", "FALSE", "on", "True", "bad", "yes"));
		assertFalse(PropertiesUtil.getBooleanProperty(source, "off", true));
		assertTrue(PropertiesUtil.getBooleanProperty(source, "on", false));
		assertTrue(PropertiesUtil.getBooleanProperty(source, "bad", true));
		assertFalse(PropertiesUtil.getBooleanProperty(source, "bad", false));
	}
}
