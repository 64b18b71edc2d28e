/*
 * Checks how ConfigUtils layers two property files under a base directory's conf folder:
 * insight.properties holds the global values and insight-local.properties overrides them. The test
 * first builds a ConfigUtils with only the global file present, then writes the local file and
 * builds a second instance to read both.
 */
package com.velrerix.insight.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localPropertiesOverrideGlobalOnesAndAMissingFileHasNone() throws IOException {
        File base = tmp.getRoot(), conf = new File(base, "conf");
        assertTrue(conf.mkdir());
        // The global file defines a and b only, so c exists nowhere until the local file adds it.
        Files.writeString(new File(conf, "insight.properties").toPath(), "a=global\nb=global\n");

        ConfigUtils config = new ConfigUtils(base);
        assertEquals(new File(conf, "insight-local.properties"), config.getLocalPropsFile());
        // A missing local file gives empty local properties rather than an error, and a name found
        // in neither file reads as null.
        assertTrue(config.getLocalProperties().isEmpty());
        assertEquals("global", config.getProperty("a"));
        assertNull(config.getProperty("c"));

        Files.writeString(config.getLocalPropsFile().toPath(), "b=local\nc=local\n");
        config = new ConfigUtils(base);
        // Lookup falls through to the global file for a, takes b from the local file, and the
        // global properties still keep their own b.
        assertEquals("global", config.getProperty("a"));
        assertEquals("local", config.getProperty("b"));
        assertEquals("global", config.getGlobalProperties().getProperty("b"));
        // The names are the union of both files with b listed once, and the list copy keeps the
        // iteration order, so a, b, c must come back in that order.
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<String>(config.getPropertyNames()));
    }
}
