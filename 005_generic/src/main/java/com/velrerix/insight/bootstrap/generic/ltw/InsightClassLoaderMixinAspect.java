package com.velrerix.insight.bootstrap.generic.ltw;

import com.velrerix.insight.Insight;
import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.bootstrap.generic.ServerDelegate;
import com.velrerix.insight.bootstrap.generic.ServerDelegateFactory;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.aspectj.lang.annotation.Aspect;

/**
 * Shared aspect to implement {@link InsightClassLoaderMixin}
 */
@Aspect
public class InsightClassLoaderMixinAspect {
    /**
     * Classes given this interface gain an application name field and the lookup URL methods
     * below; their bodies live in Impl, which is created with the target loader and is mixed into
     * it by the container aspect's @DeclareMixin.
     */
    public interface InsightClassLoaderMixin extends InsightClassLoader {
        void addInsightJarsToClasspath(InsightAgentPluginsHelper pluginsHelper);

        void addLookupUrl(URL lookupURL);

        @Override
        ApplicationName getApplicationName();

        Collection<URL> getLookupUrls();

        void setApplicationName(ApplicationName applicationName);

        class Impl implements InsightClassLoaderMixin {
            private final InsightClassLoaderMixin mixin;
            // Every mixed-in loader starts with UNKOWN_APPLICATION rather than null, so
            // getApplicationName never returns null.
            private ApplicationName _appName = ApplicationName.UNKOWN_APPLICATION;

            public Impl(Object loader) {
                mixin = (InsightClassLoaderMixin) loader;
            }

            public Collection<URL> getLookupUrls() {
                // Lookup URLs come from the server delegate chosen at call time, not from a field
                // on the loader, so the result reflects whatever the delegate reports for this
                // loader now.
                final ServerDelegate delegate = ServerDelegateFactory.getServerDelegate();
                return delegate.getLoaderURLs(mixin);
            }

            public void addLookupUrl(URL lookupURL) {
                final ServerDelegate delegate = ServerDelegateFactory.getServerDelegate();
                delegate.addUrl(mixin, lookupURL);
            }

            public ApplicationName getApplicationName() {
                return _appName;
            }

            public void setApplicationName(ApplicationName applicationName) {
                // null names are ignored
                if (applicationName != null) {
                    _appName = applicationName;
                }
            }

            /**
             * The lookup calls route through the loader, so a loader that overrides a mixin
             * method is still honoured.
             */
            public void addInsightJarsToClasspath(InsightAgentPluginsHelper pluginsHelper) {
                // Adding plugin jars is skipped entirely when Insight is disabled or when this
                // loader's application name is ignored; in that case the loader's URLs stay as
                // they were.
                final Insight insight = pluginsHelper.getInsight();
                if (!insight.isInsightEnabled() || insight.isContextIgnored(_appName)) {
                    return;
                }

                // The lookup URLs are read once before the loop, so a jar that appears twice in
                // the plugin list could be added twice if the delegate does not reflect additions
                // in that collection.
                Collection<URL> lookupURLs = mixin.getLookupUrls();
                List<URL> jarList = pluginsHelper.getPluginURLs();
                for (URL jar : jarList) {
                    try {
                        // Duplicates are checked with URL.equals, which may resolve host names;
                        // jars already visible to the loader are not added again.
                        if (!lookupURLs.contains(jar)) {
                            mixin.addLookupUrl(jar);
                        }
                    } catch(Exception e) {
                        // The first jar that cannot be added stops the loop; jars added before it
                        // stay on the loader, and the plugin's URL is put in the message.
                        throw new RuntimeException("Unable to add plugin [" + jar.toExternalForm() + "]", e);
                    }
                }
            }
        }
    }
}
