/*
 * Adds the agent's plugin JARs to the class loaders that Tomcat's ClassLoaderFactory builds, using
 * AspectJ advice that runs after each URLClassLoader constructor call made there. Both advice
 * methods hand off to adjustLoaderURLs, which picks a target loader and appends the plugin URLs it
 * lacks through the reflectively opened protected addURL. The static initializer sets the shared
 * state (helper, enabled flag, skip property) once, then builds the singleton that aspectOf
 * returns.
 */
package com.velrerix.insight.bootstrap.tomcat.extlibs;

import com.velrerix.insight.AbstractLoadingAspect;
import com.velrerix.insight.Insight;
import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.util.ExtraReflectionUtils;
import com.velrerix.insight.util.ListUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.logging.Level;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

/**
 * This aspect will inject all the plugin JARs into the common loader
 */
@Aspect
public class StandardClassLoaderAspect extends AbstractLoadingAspect {
	/**
	 * Resolving addURL here makes a failure happen while the singleton is built in the static
	 * initializer, where it is recorded as initFailureCause.
	 */
	public StandardClassLoaderAspect () {
		super();
		
		addURLMethod = ExtraReflectionUtils.getAccessibleMethod(URLClassLoader.class, "addURL", new Class[] { URL.class });
		if (addURLMethod == null) {
			throw new IllegalStateException("Missing accessible 'addURL' method");
		}
	}
	
	@Override
	protected final InsightAgentPluginsHelper getInsightAgentPluginsHelper () {
		return helper;
	}
	
	/**
	 * Tomcat 7.0.109 creates its common, server and shared loaders as plain URLClassLoaders in
	 * ClassLoaderFactory, so the loader is the value of that constructor call.
	 */
	@Pointcut("call(java.net.URLClassLoader.new(java.net.URL[])) && within(org.apache.catalina.startup.ClassLoaderFactory*) && args(urls)")
	public void unparentedClassLoaderCreation (URL[] urls) {
		// do nothing
	}

	/**
	 * Runs only after a normal return and when unparentedCreationEnabled returns true; with no
	 * parent, plugin URLs go straight into the new loader.
	 */
	@SuppressAjWarnings("adviceDidNotMatch")
	@AfterReturning(pointcut="unparentedCreationEnabled(urls)", returning="loader")
	public void afterUnparentedClassLoaderCreation (URLClassLoader loader, URL[] urls) {
		adjustLoaderURLs(loader, null, urls);
	}
	
	@Pointcut("call(java.net.URLClassLoader.new(java.net.URL[], java.lang.ClassLoader)) && within(org.apache.catalina.startup.ClassLoaderFactory*) && args(urls, parent)")
	public void parentedClassLoaderCreation (URL[] urls, ClassLoader parent) {
		// do nothing
	}
	
	@SuppressAjWarnings("adviceDidNotMatch")
	@AfterReturning(pointcut="parentedCreationEnabled(urls, parent)", returning="loader")
	public void afterParentedClassLoaderCreation (URLClassLoader loader, URL[] urls, ClassLoader parent) {
		adjustLoaderURLs(loader, parent, urls);
	}
	
	/**
	 * Membership is checked against a set of the chosen loader's URLs as they were before any
	 * plugin URL was added here.
	 */
	void adjustLoaderURLs (URLClassLoader loader, ClassLoader parent, URL... urls) {
		// Checked again because skipInstrumentation is not in the pointcut guard; setting the
		// system property insight.bootstrap.tomcat.extlibs.skip.instrumentation to true stops all
		// additions.
		if (skipInstrumentation || (!insightEnabled)) {
			return;
		}
		
		InsightAgentPluginsHelper	loadHelper=getInsightAgentPluginsHelper();
		Collection<URL>				curURLs=ListUtil.createURLsSet(urls);
		Collection<URL>				pluginURLs=loadHelper.getPluginURLs();
		URLClassLoader				curLoader=loader;
		if (parent != null) {
			// A URLClassLoader parent whose URLs include a file ending in catalina.jar is
			// taken to be the common loader.
			if (parent instanceof URLClassLoader) {
				boolean parentIsCommon = false;
				URLClassLoader stParent = (URLClassLoader) parent;
                for (URL url : stParent.getURLs()) {
                    String file = url.getFile();
                    if ((file != null) && file.endsWith("catalina.jar")) {
                    	parentIsCommon = true;
                    	break;
                    }
                }	// end-for
                
                // Example: the parent lists .../lib/catalina.jar and the child was built from
                // [x.jar]; x.jar is appended to the parent, and plugin URLs then go to the parent,
                // not the child.
                if (parentIsCommon) {
                	// Built before the child's URLs are copied in, so it holds only the parent's
                	// original URLs.
                	Collection<URL>	parentURLs=ListUtil.createURLsSet(stParent.getURLs());
                    for (URL url : urls) {
                    	if (!parentURLs.contains(url)) {
                    		addURL(stParent, url);
                    	}
                    }
					
					curLoader = stParent;
					curURLs = parentURLs;
				}
			}
		}
		
		for (URL	url : pluginURLs) {
			if (curURLs.contains(url)) {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.fine("adjustLoaderURLs(" + curLoader + ") skip already included URL=" + url.toExternalForm());
				}
			} else {
				addURL(curLoader, url);
			}
		}
	}
	
	/**
	 * Checked exceptions, including InvocationTargetException for a failure inside addURL, are
	 * wrapped in RuntimeException and abort the rest of adjustLoaderURLs.
	 */
	private void addURL (URLClassLoader loader, URL url) {
		try {
			addURLMethod.invoke(loader, url);
		} catch(Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
		
		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine("adjustLoaderURLs(" + loader + ") added plugin URL=" + url.toExternalForm());
		}
	}
	
	private final Method	addURLMethod;

	/**
	 * The weaver calls this if() pointcut at each matched join point and runs the advice only when
	 * it returns true.
	 */
	@Pointcut("unparentedClassLoaderCreation(urls) && if()")
	public static final boolean unparentedCreationEnabled (URL[] urls) {
		return insightEnabled;
	}

	@Pointcut("parentedClassLoaderCreation(urls, parent) && if()")
	public static final boolean parentedCreationEnabled (URL[] urls, ClassLoader parent) {
		return insightEnabled;
	}

    /**
     * Required accessor for an annotation-style aspect; throws with the recorded cause when static
     * initialization failed.
     */
    public static StandardClassLoaderAspect aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com_velrerix_insight_bootstrap_tomcat_extlibs_StandardClassLoaderAspect", initFailureCause);
        }
        return perSingletonInstance;
    }
    
    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
    
    private static TomcatInsightAgentPluginsHelper	helper;
    private static Insight	insight;
    private static boolean	insightEnabled;
    private static boolean	skipInstrumentation;
    
    private static Throwable initFailureCause;
    public static StandardClassLoaderAspect perSingletonInstance;
    static {
        // Any failure is caught so class loading still succeeds; perSingletonInstance then stays
        // null and hasAspect reports false.
        try {
        	helper = TomcatInsightAgentPluginsHelper.getInstance();
        	insight = helper.getInsight();
        	insightEnabled = insight.isInsightEnabled();
        	skipInstrumentation = Boolean.parseBoolean(System.getProperty("insight.bootstrap.tomcat.extlibs.skip.instrumentation", "false"));
        	
       		postClinit();
        } catch(Throwable e) {
            initFailureCause = e;
        }
    }
    
    /**
     * Called last so the constructor runs after every static field has been set.
     */
    private static void postClinit () {
        perSingletonInstance = new StandardClassLoaderAspect();
    }
}
