/*
 * Checks that a collection setting name becomes an "insight.collection.<plugin>.<name>" key and
 * parses back, and that the registry delivers typed values to listeners. A configured value in the
 * property source overrides the default given at registration. Listeners hear about a value when
 * it is registered and when it changes, but not when the same value is set again.
 */
package com.velrerix.insight.intercept.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.insight.util.props.PropertiesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CollectionSettingsTest {
    @Test
    public void settingNameKeysParseBackAsPluginDotName() {
        CollectionSettingName name = new CollectionSettingName("excluded.list", "global", "some description");
        // The key is the prefix, then the plugin, then the name, and the name keeps its own dots,
        // as "excluded.list" does here.
        assertEquals("insight.collection.global.excluded.list", name.getCollectionSettingsKey());
        // Parsing takes the first segment after the prefix as the plugin and all the rest, dots
        // included, as the name.
        CollectionSettingName parsed = CollectionSettingName.getCollectionSettings(name.getCollectionSettingsKey());
        assertEquals("global", parsed.getPlugin());
        assertEquals("excluded.list", parsed.getName());
        assertEquals(name, parsed);
        // The one-argument constructor gives the same name as one with plugin "global".
        assertEquals(new CollectionSettingName("filter", "global"), new CollectionSettingName("filter"));
        // A key with no name, an empty plugin, a trailing dot or another prefix parses to null
        // rather than throwing.
        for (String bad : new String[] { "insight.collection.global", "insight.collection..x", "insight.collection.global.", "other.global.x" }) {
            assertNull(bad, CollectionSettingName.getCollectionSettings(bad));
        }
    }

    @Test
    public void typedValuesReachListenersOnRegistrationAndChangeOnly() {
        CollectionSettingName limit = new CollectionSettingName("limit", "plugins"), active = new CollectionSettingName("active", "plugins");
        // The property source holds only the limit key, as the string "250", so only limit has a
        // configured value.
        CollectionSettingsRegistry registry = new CollectionSettingsRegistry(PropertiesUtil.toPropertySource(
                Collections.singletonMap(limit.getCollectionSettingsKey(), "250")));
        List<Serializable> updates = new ArrayList<Serializable>();
        // Each notification is recorded as "name=value", so both the order and the value's text
        // show in one list.
        registry.addListener((name, value) -> updates.add(name.getName() + "=" + value));

        registry.register(limit, Long.valueOf(1000L));   // the configured value wins
        registry.register(active, Boolean.FALSE);
        // The string "TRUE" reaches the listener as given, while the repeated set on the next line
        // adds nothing.
        registry.set(active, "TRUE");
        registry.set(active, "TRUE");
        // There are three updates, not four, because the second identical set of "TRUE" is not
        // announced.
        assertEquals(List.of("limit=250", "active=false", "active=TRUE"), updates);
        assertEquals(250, CollectionSettingsRegistry.getIntegerSettingValue(registry.get(limit)));
        assertTrue(CollectionSettingsRegistry.getBooleanSettingValue(registry.get(active)));
        assertEquals(Long.valueOf(250L), registry.getCollectionSettings().get(limit));
        try {
            // "yes" is not read as a boolean; it throws IllegalArgumentException.
            CollectionSettingsRegistry.getBooleanSettingValue("yes");
            fail("not a boolean");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }
}
