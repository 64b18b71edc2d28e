package com.velrerix.insight.intercept.plugin;

import com.velrerix.insight.util.KeyValPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the descriptor that a plugin (jar or folder) carries: the properties file
 * {@value #DESCRIPTOR_PATH} with the entries {@code name} and {@code version} (required),
 * {@code publisher} and {@code href} (optional).
 */
public final class InsightPluginDescriptorParser {
    static final String DESCRIPTOR_PATH = "META-INF/insight-plugin.properties";

    private InsightPluginDescriptorParser() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * @return The descriptor - {@code null} if the file or folder carries none
     * @throws IOException if the descriptor cannot be read or lacks its name or version
     */
    public static PluginDescriptor extractPluginDescriptor(File file) throws IOException {
        // A folder is read directly. Anything else is opened as a zip, so a file that is not a zip
        // throws a ZipException, which is an IOException.
        if (file.isDirectory()) {
            File descriptor = new File(file, DESCRIPTOR_PATH);
            // A folder without the descriptor is not a plugin: the result is null, not an error.
            if (!descriptor.isFile()) {
                return null;
            }

            try (InputStream in = new FileInputStream(descriptor)) {
                return parse(file, in);
            }
        }

        try (ZipFile zip = new ZipFile(file)) {
            // The entry name must match exactly, with forward slashes on every platform.
            ZipEntry entry = zip.getEntry(DESCRIPTOR_PATH);
            if (entry == null) {
                return null;
            }

            try (InputStream in = zip.getInputStream(entry)) {
                return parse(file, in);
            }
        }
    }

    /**
     * @return The files that carry a descriptor, each with it, in the given order -
     * files whose descriptor cannot be read are left out
     */
    public static List<KeyValPair<File, PluginDescriptor>> extractPluginSet(Collection<File> files) {
        // Sized for the case where every file is a plugin.
        List<KeyValPair<File, PluginDescriptor>> result = new ArrayList<KeyValPair<File, PluginDescriptor>>(files.size());
        for (File file : files) {
            try {
                PluginDescriptor descriptor = extractPluginDescriptor(file);
                if (descriptor != null) {
                    result.add(new KeyValPair<File, PluginDescriptor>(file, descriptor));
                }
            } catch (IOException | RuntimeException e) {
                Logger.getLogger(InsightPluginDescriptorParser.class.getName())
                      .warning("extractPluginSet(" + file + ") skipped - " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        return result;
    }

    private static PluginDescriptor parse(File file, InputStream in) throws IOException {
        Properties props = new Properties();
        // Properties.load reads ISO 8859-1, so other characters in the descriptor must be written
        // as unicode escapes.
        props.load(in);
        String name = props.getProperty("name"), version = props.getProperty("version");
        if (isEmpty(name) || isEmpty(version)) {
            // StreamCorruptedException is an IOException, so extractPluginSet logs such a plugin
            // and skips it.
            throw new StreamCorruptedException(file + ": " + DESCRIPTOR_PATH + " lacks the plugin name or version");
        }

        // All values are trimmed. Publisher and href default to empty strings, never null.
        return new PluginDescriptor(name.trim(), version.trim(), props.getProperty("publisher", "").trim(), props.getProperty("href", "").trim());
    }

    private static boolean isEmpty(String s) {
        return (s == null) || s.isBlank();
    }
}
