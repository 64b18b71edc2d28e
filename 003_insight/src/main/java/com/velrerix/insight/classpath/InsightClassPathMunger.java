package com.velrerix.insight.classpath;

import com.velrerix.insight.Insight;
import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.ReflectionUtils;
import com.velrerix.insight.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * <P>A {@link ServletContextListener} which adds the configuration directory
 * and the plugins to the lookup path of the web application's class loader.</P>
 * 
 *
 */
public abstract class InsightClassPathMunger extends InsightAgentPluginsHelper implements ServletContextListener {
	public static final String	CONF="conf", AGENT_PLUGINS="agent-plugins", DASHBOARD_PLUGINS="dashboard-plugins";
	private final File	confDir, agentPluginsDir, dashboardPluginsDir;
	public InsightClassPathMunger() {
		super();
		
		final File	baseDir=getInsightBase();
		agentPluginsDir = new File(baseDir, AGENT_PLUGINS);
		dashboardPluginsDir = new File(baseDir, DASHBOARD_PLUGINS);
		confDir = new File(baseDir, CONF);
	}


	/**
	 * Without an Insight class loader, only logging is configured. Otherwise the entries are added
	 * in a fixed order: the extra plugins, the collection plugins, then the configuration
	 * directory last.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		final ServletContext context=event.getServletContext();
		final InsightClassLoader loader=findInsightClassLoader(context);
		if (loader == null) {
			log.severe("Context not initialized by an " + InsightClassLoader.class.getSimpleName());
			log.severe("Thus, I am not able to add " + confDir.getAbsolutePath() + " or " + getCollectionPluginDir() + " to the classpath");
			log.severe("I will, however, try to configure the logging subsystem from " + confDir.getAbsolutePath());
			if (context != null) {
				context.log("No " + InsightClassLoader.class.getSimpleName() + " found");
			}
			configureLogging(context);
			return;
		}
		
		final Collection<File>	collectionPlugins=getCollectionPluginFiles(loader),
								extraPlugins=getExtraPlugins(context);
		final List<File>		tmpFiles=new ArrayList<File>(extraPlugins.size() + collectionPlugins.size() + 1);
		tmpFiles.addAll(extraPlugins);
		tmpFiles.addAll(collectionPlugins);
		tmpFiles.add(getThirdPartyDir());
		
		final List<File>		pluginFiles=new ArrayList<File>(tmpFiles.size());
		for (final File f : tmpFiles) {
			if (!acceptFile(f)) {
				log.info("Filtered " + f.getAbsolutePath());
				continue;
			}
			
			pluginFiles.add(f);
		}
		
		addPluginsToLoader(pluginFiles, loader, context);
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		
	}

	/**
	 * @return The sub-directory where plugin libraries used by the <U>agent</U>
	 * are collected
	 */
	public final File getAgentPluginsDir () {
		return agentPluginsDir;
	}
	/**
	 * @return The sub-directory where plugin libraries used by the <U>dashboard</U>
	 * are collected
	 */
	public final File getDashboardPluginDir () {
		return dashboardPluginsDir;
	}

	/**
	 * Called to obtain additional plugin libraries on top of ones we will automatically get
	 * @param context The current servlet context
	 * @return The directory files or jars containing the additional plugins
	 * @see #getCollectionPluginFiles(InsightClassLoader)
	 * @see #getThirdPartyDir()
	 */
	protected abstract Collection<File> getExtraPlugins (final ServletContext context);
	

	/**
	 * Collection plugins are added only for applications the Insight instance ignores; for
	 * instrumented applications this returns an empty list.
	 */
	protected Collection<File> getCollectionPluginFiles (final InsightClassLoader loader) {
		final ApplicationName	myName=loader.getApplicationName();
		final Insight		insight=getInsight();
		if (insight.isContextIgnored(myName)) {
			return getPluginFiles();
		} else {
			log.info("getCollectionPluginFiles(" + myName + ") instrumented");
			return Collections.emptyList();
		}
	}
	
	/**
	 * @param context The response {@link ServletContext}
	 * @return If the classloader of the current thread (or one of its parents)
	 * is an {@link InsightClassLoader}, then it is returned. Otherwise, one is
	 * created as a decorator - may still return <code>null</code> if failed
	 * to decorate some <U>existing</U> class loader
	 */
	protected InsightClassLoader findInsightClassLoader(final ServletContext context) {
		final Thread		curThread=Thread.currentThread();
		final ClassLoader	clThread=curThread.getContextClassLoader();
		final InsightClassLoader	loader=findInsightClassLoader(clThread);
		if (loader != null) {
			return loader;
		}
		
		return decorateClassLoader(context, clThread);
	}

	/**
	 * @return The given loader or the first of its parents that is an {@link InsightClassLoader} -
	 * <code>null</code> if none is
	 */
	protected InsightClassLoader findInsightClassLoader(final ClassLoader rootLoader) {
		for (ClassLoader cl=rootLoader; cl != null; cl = cl.getParent()) {
			if (cl instanceof InsightClassLoader) {
				return (InsightClassLoader) cl;
			}
		}
		
		return null;
	}
	
	/**
	 * @param file The {@link File} to be considered
	 * @return <code>true</code> if this file entry should be added
	 * to the {@link ClassLoader}'s lookup path
	 */
	protected boolean acceptFile (final File file) {
		return file != null;
	}
	
	protected FileFilter resolvePluginsFilter() {
		return null;
	}
	
	/**
	 * Walks up the parent chain from the given loader and wraps the first URLClassLoader that
	 * decorates without error. A failure is logged and the walk moves on to the parent. Returns
	 * null when no loader qualifies.
	 */
	protected InsightClassLoader decorateClassLoader(final ServletContext context, final ClassLoader rootLoader) {
		for (ClassLoader cl=rootLoader; cl != null; cl = cl.getParent()) {
			if (!(cl instanceof URLClassLoader)) {
				continue;
			}
			
			try {
				final InsightClassLoader	loader=decorateURLClassLoader(context, (URLClassLoader) cl);
				if (loader == null) {
					continue;
				}
				
				return loader;
			} catch(Exception e) {
				final String	msg="Failed (" + e.getClass().getSimpleName() + ")"
								  + " to decorate class loader: " + e.getMessage();
				log.warning(msg);
				if (context != null) {
					context.log(msg, e);
				}
			}
		}
		
		return null;
	}
	
	protected InsightClassLoader decorateURLClassLoader (final ServletContext context, final URLClassLoader cl) {
		final ApplicationName	app=fromServletContext(context);
		final java.net.URL[]	urlValues=cl.getURLs();
		// This snapshot of the loader's URLs is not updated by addLookupUrl, so duplicate checks
		// only see the URLs present when the decorator was created.
		final Collection<URL>	lookupUrls=(ArrayUtil.length(urlValues) <= 0) ? Collections.<java.net.URL>emptyList() : Arrays.asList(urlValues);
		return new InsightClassLoader() {
			/*
			 * @see com.velrerix.insight.intercept.ltw.InsightClassLoader#getApplicationName()
			 */
			@Override
			public ApplicationName getApplicationName () {
				return app;
			}

			public void setApplicationName(ApplicationName name) {
				throw new UnsupportedOperationException("setApplicationName(" + name + ") N/A");
			}
			/*
			 * @see com.velrerix.insight.intercept.ltw.InsightClassLoader#getLookupUrls()
			 */
			@Override
			public Collection<URL> getLookupUrls() {
				return lookupUrls;
			}
			/*
			 * @see com.velrerix.insight.intercept.ltw.InsightClassLoader#addLookupUrl(java.net.URL)
			 */
			@Override
			public void addLookupUrl(URL url) {
				try {
					ClassLoaderUtils.addUrl(cl, url);
					if (log.isLoggable(Level.FINER)) {
						log.finer("addUrl(" + url.toExternalForm() + ") added to loader=" + cl);
					}
				} catch(Exception e) {
					log.warning("addUrl(" + url.toExternalForm() + ")"
							  + " failed(" + e.getClass().getSimpleName() + ")"
							  + ": " + e.getMessage());
				}
			}
		};
	}
	
	/**
	 * An empty or root context path maps to the name "insight"; otherwise the leading slash is
	 * dropped, e.g. "/shop" gives "shop". The host is always "localhost". Context must not be
	 * null.
	 */
	protected ApplicationName fromServletContext (final ServletContext context) {
		final String		path=context.getContextPath();
		String				name;
		if (StringUtil.isEmpty(path) || "/".equals(path)) {
			name = "insight";
		} else {
			if (path.charAt(0) == '/') {
				name = path.substring(1);
			} else {
				name = path;
			}
		}
		
		return ApplicationName.valueOf("localhost", name);
	}
	
	/**
	 * Log4j is looked up by name and invoked reflectively, so a missing log4j only produces a
	 * logged error. Throwable is caught so that linkage errors are also contained.
	 */
	protected void configureLogging(final ServletContext context) {
		try {
			final ClassLoader	cl=ClassUtil.getDefaultClassLoader(getClass());
			final Class<?>		clazz=ClassUtil.loadClassByName(cl,
									"org.apache.log4j.xml.DOMConfigurator");
			final Method		configMethod=ReflectionUtils.findMethod(clazz, "configure", String.class);
			final File			configFile=new File(confDir, "log4j.xml");
			configMethod.invoke(null, configFile.getAbsolutePath());
		} catch(Throwable t) {	// catch errors as well
			log.log(Level.SEVERE, "Unable to configure logging", t);
			if (context != null) {
				context.log("Unable to configure logging", t);
			}
		}
	}

	protected void addPluginsToLoader(final Collection<? extends File> pluginFiles, final InsightClassLoader loader, final ServletContext context) {
		final Collection<URL>	loaderURLs=loader.getLookupUrls();
		// A plugin that fails to convert or add is logged, and the remaining plugins are still
		// processed.
		for (final File f : pluginFiles) {
			try {
				final URI					uri=f.toURI();
				final URL	path=uri.toURL();
				if (!loaderURLs.contains(path)) {
					loader.addLookupUrl(path);
				}
			} catch(Exception e) {
				final String	msg="Unable to add plugin [" + f.getAbsolutePath() + "]";
				log.log(Level.SEVERE, msg, e);
				if (context != null) {
					context.log(msg, e);
				}
			}
		}
	}
	
	/**
	 * @return The configuration directory, which is also added to the
	 * class loader's lookup path
	 */
	public final File getThirdPartyDir () {
		return confDir;
	}
	
	protected List<File> getPluginDirectories(File pluginDir) {
		final File[]	files=pluginDir.listFiles();
		if (ArrayUtil.length(files) <= 0) {
			return Collections.emptyList();
		}
		
		final List<File>	res=new ArrayList<File>(files.length);
		for (final File f : files) {
			if (!fileIsValidPluginDirectory(f)) {
				continue;
			}
			
			res.add(f);
			if (log.isLoggable(Level.FINE)) {
				log.fine("getPluginDirectories(" + f.getAbsolutePath() + ")");
			}
		}
		
		return res;
	}
	
	/**
	 * Directories whose names look like JAR files are excluded, so exploded archives named "*.jar"
	 * are not treated as plugin directories.
	 */
	protected boolean fileIsValidPluginDirectory(File f) {
		return f.exists() && f.canRead() && f.isDirectory() && !FileUtil.isJarFileName(f);
	}
}
