/*
 * Builds small jars and one folder in a temporary directory and checks which of them the
 * descriptor parser takes as plugins. A descriptor entry at DESCRIPTOR_PATH makes a plugin. A jar
 * without one gets a null descriptor. A descriptor without a version makes extractPluginDescriptor
 * throw IOException, yet extractPluginSet only leaves that file out.
 */
package com.velrerix.insight.intercept.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.velrerix.insight.util.KeyValPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InsightPluginDescriptorParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pluginSetHoldsTheFilesWithReadableDescriptors() throws IOException {
        // jdbc has name, version and publisher, broken lacks a version, lib has no descriptor at
        // all, and folder is an unpacked plugin.
        File jdbc = jar("jdbc.jar", "name=jdbc\nversion=1.0.0\npublisher=p\n"),
             broken = jar("broken.jar", "name=broken\n"),
             lib = jar("lib.jar", null),
             folder = tmp.newFolder("tx");
        // Files.writeString creates no parent directories, so META-INF has to exist before the
        // descriptor is written under it.
        Files.createDirectories(new File(folder, "META-INF").toPath());
        Files.writeString(new File(folder, InsightPluginDescriptorParser.DESCRIPTOR_PATH).toPath(), "name=tx\nversion=2\n");

        // The result keeps input order and pairs each accepted file with its descriptor; broken
        // and lib are skipped without an exception.
        List<KeyValPair<File, PluginDescriptor>> set = InsightPluginDescriptorParser.extractPluginSet(Arrays.asList(jdbc, broken, lib, folder));
        assertEquals(2, set.size());
        assertEquals(jdbc, set.get(0).getKey());
        // Missing fields come back as empty strings, as the last field here and the publisher of
        // tx show.
        assertEquals(new PluginDescriptor("jdbc", "1.0.0", "p", ""), set.get(0).getValue());
        assertEquals(new PluginDescriptor("tx", "2", "", ""), set.get(1).getValue());
        assertNull(InsightPluginDescriptorParser.extractPluginDescriptor(lib));
        try {
            InsightPluginDescriptorParser.extractPluginDescriptor(broken);
            fail("no version");
        } catch (IOException expected) {
            // expected
        }
    }

    /**
     * Writes a one-entry zip: the descriptor text when given, otherwise an empty class entry, so
     * that null yields a plain library jar.
     */
    private File jar(String name, String descriptor) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry((descriptor == null) ? "a/A.class" : InsightPluginDescriptorParser.DESCRIPTOR_PATH));
            out.write(((descriptor == null) ? "" : descriptor).getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }
}
