/*
 * Checks which URLs class-path mungers add to an application's class loader when a servlet context
 * starts. A loader named after the application is made the thread context loader for the call. The
 * servlet context is a proxy whose every method returns null. The URLs the loader gained are
 * listed relative to a temporary base directory. The agent munger adds agent plugin jars and
 * folders, then conf. For its own application, the dashboard munger adds dashboard, agent and
 * collection plugins before conf.
 */
package com.velrerix.insight.classpath;

import static org.junit.Assert.assertEquals;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathMungerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static so the anonymous mungers' getInsightBase can return it; the test sets it before
     * munging.
     */
    private static File base;

    /**
     * Starts with no URLs and names its application on "localhost", so only what a munger adds
     * ends up in getURLs.
     */
    static class AppLoader extends URLClassLoader implements InsightClassLoader {
        private final ApplicationName name;

        AppLoader(String app) {
            super(new URL[0]);
            name = ApplicationName.valueOf("localhost", app);
        }

        public ApplicationName getApplicationName() {
            return name;
        }

        public Collection<URL> getLookupUrls() {
            return Arrays.asList(getURLs());
        }

        public void addLookupUrl(URL url) {
            addURL(url);
        }
    }

    private List<String> munge(InsightClassPathMunger munger, String app) throws Exception {
        AppLoader loader = new AppLoader(app);
        Thread thread = Thread.currentThread();
        ClassLoader prev = thread.getContextClassLoader();
        // The loader reaches the munger only as the thread context loader; the finally block
        // restores the previous one even if the munger throws.
        thread.setContextClassLoader(loader);
        try {
            ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
            munger.contextInitialized(new ServletContextEvent(context));
        } finally {
            thread.setContextClassLoader(prev);
        }
        List<String> res = new ArrayList<String>();
        for (URL url : loader.getURLs()) {
            // Relativizing against the base yields entries like "agent-plugins/a.jar"; a directory
            // URI ends in "/", which the expected lists rely on.
            res.add(base.toURI().relativize(url.toURI()).toString());
        }
        loader.close();
        return res;
    }

    @Test
    public void addsConfAndThePluginJarsOfTheInsightBase() throws Exception {
        base = tmp.getRoot();
        // Entries ending in "/" become directories and the rest empty files; notes.txt shows that
        // non-jar files are skipped.
        for (String f : new String[] { "conf/", "agent-plugins/a.jar", "agent-plugins/exploded/", "agent-plugins/notes.txt",
                                       "dashboard-plugins/d.jar", "collection-plugins/c.jar" }) {
            File file = new File(base, f);
            file.getParentFile().mkdirs();
            if (f.endsWith("/")) {
                file.mkdir();
            } else {
                file.createNewFile();
            }
        }

        // For "shop" only the agent plugins and conf are added, with no dashboard or collection
        // plugins.
        assertEquals(Arrays.asList("agent-plugins/a.jar", "agent-plugins/exploded/", "conf/"), munge(new InsightAgentClassPathMunger() {
            @Override
            public File getInsightBase() {
                return base;
            }
        }, "shop"));
        // the dashboard's own application is not woven: it also gets the collection plugins
        assertEquals(Arrays.asList("dashboard-plugins/d.jar", "agent-plugins/a.jar", "agent-plugins/exploded/", "collection-plugins/c.jar", "conf/"),
                munge(new InsightDashboardClassPathMunger() {
                    @Override
                    public File getInsightBase() {
                        return base;
                    }
                }, "insight"));
    }
}
