package com.velrerix.insight.intercept;

import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Locates Insight's files: the base directory (system property {@value #BASE_DIR_PROP},
 * by default {@code ${catalina.base}/insight}), its {@code conf} directory and there the
 * global {@code insight.properties} and the local {@code insight-local.properties} that the
 * running agent or dashboard writes. The properties of both files, read once, are its own -
 * a local value overriding the global one. A missing file has no properties.
 */
public class ConfigUtils implements NamedPropertySource {
    private static final String BASE_DIR_PROP = "insight.base";

    /**
     * The holder defers reading both system properties and both files until getInstance() is first
     * called, and class initialization makes that happen exactly once.
     */
    private static final class LazyFieldHolder {
        static final ConfigUtils INSTANCE = new ConfigUtils(new File(System.getProperty(BASE_DIR_PROP,
                new File(System.getProperty("catalina.base", "."), "insight").getPath())));
    }

    public static ConfigUtils getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private final File baseDir, confDir, propsFile, localPropsFile;
    private final Properties globalProps, localProps;

    ConfigUtils(File base) {
        // Made absolute so that a relative base, such as the default "." when catalina.base is
        // unset, resolves against the working directory once, at construction.
        baseDir = base.getAbsoluteFile();
        confDir = new File(baseDir, "conf");
        propsFile = new File(confDir, "insight.properties");
        localPropsFile = new File(confDir, "insight-local.properties");
        globalProps = load(propsFile);
        localProps = load(localPropsFile);
    }

    private static Properties load(File file) {
        // A missing file counts as empty, but an existing file that cannot be read makes
        // construction fail.
        if (!file.exists()) {
            return new Properties();
        }

        try {
            return PropertiesUtil.loadFromFile(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + file, e);
        }
    }

    public File getBaseDir() {
        return baseDir;
    }

    public File getConfDir() {
        return confDir;
    }

    public File getPropsFile() {
        return propsFile;
    }

    public File getLocalPropsFile() {
        return localPropsFile;
    }

    public Properties getGlobalProperties() {
        return globalProps;
    }

    public Properties getLocalProperties() {
        return localProps;
    }

    @Override
    public String getProperty(String name) {
        // The global value is the default, so a local value wins; null only when neither file has
        // the name.
        return localProps.getProperty(name, globalProps.getProperty(name));
    }

    @Override
    public Collection<String> getPropertyNames() {
        // Sorted, and a name found in both files appears once.
        Set<String> names = new TreeSet<String>(globalProps.stringPropertyNames());
        names.addAll(localProps.stringPropertyNames());
        return names;
    }
}
