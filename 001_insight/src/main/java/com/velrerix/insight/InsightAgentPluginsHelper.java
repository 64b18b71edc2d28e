package com.velrerix.insight;

import com.velrerix.insight.agent.dispatch.DispatchAgentPluginsFilter;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Knows where the agent's collection plugins are and how the class loaders of the container see
 * them. A container registers its own helper; {@link GenericInsightAgentPluginsHelper} serves
 * otherwise.
 */
public abstract class InsightAgentPluginsHelper {
    /**
     * The folder, under the Insight base folder, that holds the collection plugin jars
     */
    public static final String COLLECTION_PLUGINS = "collection-plugins";
    /**
     * The resources from which the AspectJ weaver reads the aspects to weave
     */
    public static final List<String> AOP_RESOURCES =
            Collections.unmodifiableList(Arrays.asList("META-INF/aop.xml", "META-INF/aop-ajc.xml", "org/aspectj/aop.xml"));

    /**
     * One helper for the whole JVM: the last registration wins, and registering null clears it.
     */
    private static final AtomicReference<InsightAgentPluginsHelper> registered = new AtomicReference<InsightAgentPluginsHelper>();

    protected final Logger log = Logger.getLogger(getClass().getName());

    protected InsightAgentPluginsHelper() {
        super();
    }

    public static void registerInsightAgentPluginsHelper(InsightAgentPluginsHelper helper) {
        registered.set(helper);
    }

    /**
     * @return The helper the container registered - {@code null} if none
     */
    public static InsightAgentPluginsHelper getRegisteredInsightAgentPluginsHelper() {
        return registered.get();
    }

    public Insight getInsight() {
        return Insight.getInstance();
    }

    public File getInsightBase() {
        return ConfigUtils.getInstance().getBaseDir();
    }

    public File getCollectionPluginDir() {
        return new File(getInsightBase(), COLLECTION_PLUGINS);
    }

    public Collection<File> getPluginFiles() {
        return getPluginJars(getCollectionPluginDir());
    }

    public List<URL> getPluginURLs() {
        return new ArrayList<URL>(FileUtil.toURL(getPluginFiles()));
    }

    /**
     * @return The jar files of the folder that the {@link #resolvePluginsFilter() plugins filter}
     * accepts, sorted by name - empty if no such folder
     */
    public List<File> getPluginJars(File dir) {
        final FileFilter filter = resolvePluginsFilter();
        // A null filter accepts every jar.
        File[] jars = dir.listFiles(f -> f.isFile() && FileUtil.isJarFileName(f) && ((filter == null) || filter.accept(f)));
        // listFiles gives null when the folder does not exist or cannot be read.
        if (jars == null) {
            return Collections.emptyList();
        }

        // Sorted so that callers get the same order on every call.
        Arrays.sort(jars);
        return Arrays.asList(jars);
    }

    /**
     * @return The filter of the plugin files - {@code null} to take them all
     */
    protected FileFilter resolvePluginsFilter() {
        return new DispatchAgentPluginsFilter();
    }

    /**
     * @return {@code true} for the classes of Insight itself, which an application's loader
     * should leave to its parent - not those of the collection plugins ({@value #PLUGIN_PACKAGE}),
     * which work on the application's own libraries and so are loaded by its loader
     */
    public boolean isPackedArtifactClass(String className) {
        // "com.velrerix.insight.Insight" gives true, "com.velrerix.insight.plugin.jdbc.X" false,
        // and any class outside com.velrerix false.
        return className.startsWith("com.velrerix.") && !className.startsWith(PLUGIN_PACKAGE);
    }

    private static final String PLUGIN_PACKAGE = "com.velrerix.insight.plugin.";

    /**
     * @return The resource as the loader found it, or {@code null} for an AspectJ configuration that
     * the loader must not see
     */
    public URL filterAopResourceURL(String name, ClassLoader loader, URL url) {
        return isAopResourceHidden(name, loader) ? null : url;
    }

    public Enumeration<URL> filterResourcesURLs(String name, ClassLoader loader, Enumeration<URL> urls) {
        // An empty enumeration rather than null, so callers can iterate without a check.
        return isAopResourceHidden(name, loader) ? Collections.<URL>emptyEnumeration() : urls;
    }

    /**
     * The aspects are hidden from every loader while Insight is disabled, and from the loaders of
     * the applications it ignores, so that nothing is woven into them.
     */
    protected boolean isAopResourceHidden(String name, ClassLoader loader) {
        // Only the names in AOP_RESOURCES are ever hidden; every other resource passes through.
        if (!AOP_RESOURCES.contains(name)) {
            return false;
        }

        Insight insight = getInsight();
        InsightClassLoader appLoader = ClassLoaderUtils.findInsightWeavingClassLoader(loader);
        // Without an application loader behind it, a loader is hidden from only when Insight is
        // disabled.
        return !insight.isInsightEnabled() || ((appLoader != null) && insight.isContextIgnored(appLoader.getApplicationName()));
    }
}
