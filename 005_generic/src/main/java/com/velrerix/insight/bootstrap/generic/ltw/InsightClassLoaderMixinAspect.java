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

import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;

/**
 * Shared aspect to implement {@link InsightClassLoaderMixin}
 */
@Aspect
@ajcPrivileged
public class InsightClassLoaderMixinAspect {
    private static Throwable ajc$initFailureCause;
    public static InsightClassLoaderMixinAspect ajc$perSingletonInstance;

    static {
        // A failure while building the singleton is kept rather than thrown, so loading this class
        // never fails; the cause surfaces later from aspectOf.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    public static InsightClassLoaderMixinAspect aspectOf() {
        // A null instance means static initialisation failed; the stored cause is attached so the
        // first real use reports why.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new InsightClassLoaderMixinAspect();
    }

    /**
     * Classes given this interface gain an application name field and the lookup URL methods
     * below; their bodies live in Impl as static methods taking the target loader as their first
     * argument.
     */
    public interface InsightClassLoaderMixin extends InsightClassLoader {
        ApplicationName ajc$interFieldGet$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName();

        void ajc$interFieldSet$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(ApplicationName applicationName);

        void addInsightJarsToClasspath(InsightAgentPluginsHelper pluginsHelper);

        void addLookupUrl(URL lookupURL);

        @Override
        ApplicationName getApplicationName();

        Collection<URL> getLookupUrls();

        void setApplicationName(ApplicationName applicationName);

        @Aspect
        @ajcPrivileged
        class Impl {
            /**
             * Impl keeps its own failure cause and singleton, separate from the outer aspect, so
             * one can fail to initialise without the other.
             */
            private static Throwable ajc$initFailureCause;
            public static Impl ajc$perSingletonInstance;

            static {
                try {
                    ajc$postClinit();
                } catch (Throwable e) {
                    ajc$initFailureCause = e;
                }
            }

            public static Collection<URL> ajc$interMethod$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$getLookupUrls(InsightClassLoaderMixin mixin) {
                // Lookup URLs come from the server delegate chosen at call time, not from a field
                // on the loader, so the result reflects whatever the delegate reports for this
                // loader now.
                final ServerDelegate delegate = ServerDelegateFactory.getServerDelegate();
                return delegate.getLoaderURLs(mixin);
            }

            /**
             * Each dispatch method routes through the interface, so a loader that overrides a
             * mixin method is still honoured when woven code calls it.
             */
            public static Collection<URL> ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$getLookupUrls(InsightClassLoaderMixin mixin) {
                return mixin.getLookupUrls();
            }

            public static void ajc$interMethod$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$addLookupUrl(InsightClassLoaderMixin mixin, URL lookupURL) {
                final ServerDelegate delegate = ServerDelegateFactory.getServerDelegate();
                delegate.addUrl(mixin, lookupURL);
            }

            public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$addLookupUrl(InsightClassLoaderMixin mixin, URL lookupURL) {
                mixin.addLookupUrl(lookupURL);
            }

            public static void ajc$interFieldInit$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(InsightClassLoaderMixin mixin) {
                // Every mixed-in loader starts with UNKOWN_APPLICATION rather than null, so
                // getApplicationName never returns null unless the field is set directly.
                mixin.ajc$interFieldSet$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(ApplicationName.UNKOWN_APPLICATION);
            }

            public static ApplicationName ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(InsightClassLoaderMixin mixin) {
                return mixin.ajc$interFieldGet$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName();
            }

            public static void ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(InsightClassLoaderMixin mixin, ApplicationName applicationName) {
                mixin.ajc$interFieldSet$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(applicationName);
            }

            public static ApplicationName ajc$interMethod$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$getApplicationName(InsightClassLoaderMixin mixin) {
                return ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(mixin);
            }

            public static ApplicationName ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$getApplicationName(InsightClassLoaderMixin mixin) {
                return mixin.getApplicationName();
            }

            public static void ajc$interMethod$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$setApplicationName(InsightClassLoaderMixin mixin, ApplicationName applicationName) {
                // null names are ignored
                if (applicationName != null) {
                    ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(mixin, applicationName);
                }
            }

            public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$setApplicationName(InsightClassLoaderMixin mixin, ApplicationName applicationName) {
                mixin.setApplicationName(applicationName);
            }

            public static void ajc$interMethod$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$addInsightJarsToClasspath(InsightClassLoaderMixin mixin, InsightAgentPluginsHelper pluginsHelper) {
                // Adding plugin jars is skipped entirely when Insight is disabled or when this
                // loader's application name is ignored; in that case the loader's URLs stay as
                // they were.
                final Insight insight = pluginsHelper.getInsight();
                if (!insight.isInsightEnabled() || insight.isContextIgnored(ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$_appName(mixin))) {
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

            public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl$com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$addInsightJarsToClasspath(InsightClassLoaderMixin mixin, InsightAgentPluginsHelper pluginsHelper) {
                mixin.addInsightJarsToClasspath(pluginsHelper);
            }

            /**
             * Throws NoAspectBoundException, carrying any initialisation failure as its cause,
             * rather than returning null when the singleton was not created.
             */
            public static Impl aspectOf() {
                if (ajc$perSingletonInstance == null) {
                    throw new NoAspectBoundException("com_velrerix_insight_bootstrap_generic_ltw_InsightClassLoaderMixinAspect$InsightClassLoaderMixin$Impl", ajc$initFailureCause);
                }
                return ajc$perSingletonInstance;
            }

            public static boolean hasAspect() {
                return ajc$perSingletonInstance != null;
            }

            private static void ajc$postClinit() {
                ajc$perSingletonInstance = new Impl();
            }
        }
    }
}
