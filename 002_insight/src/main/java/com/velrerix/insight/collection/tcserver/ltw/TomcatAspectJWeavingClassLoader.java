/*
 * Web application class loader that, when Insight is enabled, registers an AspectJ load-time
 * weaving transformer. It also adds the webapps-lib directories under catalina.base and
 * catalina.home, plus the jar files in them, as class repositories. Both constructors run this
 * setup, so weaving is in place before any class is loaded through this loader. After start, the
 * loader records the application name taken from its context's path.
 */
package com.velrerix.insight.collection.tcserver.ltw;

import com.velrerix.insight.collection.tcserver.InsightStatus;

import java.io.File;
import java.io.FileFilter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.catalina.LifecycleException;
import org.apache.naming.resources.ProxyDirContext;
import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;
import org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader;

/**
 * Custom {@link TomcatInstrumentableClassLoader} that adds the AspectJWeaver as {@link
 * ClassFileTransformer} when Insight is enabled. The AspectJ aspects path is added to the classpath using
 * the following system properties:</br>
 * <ul>
 * <li><code>${catalina.base}/webapps-lib</code></li>
 * <li><code>${catalina.home}/webapps-lib</code> </li>
 * </ul>
 */
public class TomcatAspectJWeavingClassLoader extends TomcatInstrumentableClassLoader {

	private static final String ASPECTSPATH = "webapps-lib";
	/**
	 * Static, so the system property is read once when this class is initialised, not once per
	 * loader.
	 */
	private static final boolean insightEnabled = InsightStatus.isInsightEnabled();
	/**
	 * Null until start has run.
	 */
	private String applicationName;

	public TomcatAspectJWeavingClassLoader() {
		super();
		addAspectJWeaver();
	}

	public TomcatAspectJWeavingClassLoader(ClassLoader parent) {
		super(parent);
		addAspectJWeaver();
	}

	@Override
	public void start() throws LifecycleException {
		super.start();

		// The resources are cast to ProxyDirContext to get the context name, which is a context
		// path such as "/shop" or "".
		String contextName = ((ProxyDirContext) resources).getContextName();
		applicationName = getApplicationName(contextName);
	}

	public String getApplicationName() {
		return applicationName;
	}

	private void addAspectJWeaver() {
		if (insightEnabled) {
			// The AspectJ adapter is wrapped so it can be registered as this loader's transformer.
			ClassFileTransformer loggingTransformer = new LoggingClassFileTransformer(new ClassPreProcessorAgentAdapter());
			addTransformer(loggingTransformer);

			// Each URL becomes a repository, with the base entries first and the home entries
			// after them.
			for (String aspectsPathUrl:getAspectsPathUrls())
				addRepository(aspectsPathUrl);
		}
	}

	private Collection<String> getAspectsPathUrls() {
		// Example: catalina.base "/srv/tc" gives "/srv/tc/webapps-lib".
		File aspectspathBase = new File(System.getProperty("catalina.base"), ASPECTSPATH);
		File aspectspathHome = new File(System.getProperty("catalina.home"), ASPECTSPATH);

		List<String> urls = new ArrayList<String>();

		urls.addAll(getAspectPathUrls(aspectspathBase));
		urls.addAll(getAspectPathUrls(aspectspathHome));

		return urls;
	}

	private Collection<String> getAspectPathUrls(File aspectspathHome) {
		List<String> urls = new ArrayList<String>();
		// The directory URL is added even when the directory holds no jars or does not exist, so
		// classes stored directly in it can be found.
		urls.add(new File(aspectspathHome.getAbsolutePath()).toURI().toString());

		// listFiles returns null when the path is not a readable directory, and then only the
		// directory URL is returned.
		File[] jars = aspectspathHome.listFiles(new JarFileFilter());

		if (jars != null) {
			for (File jar: jars) {
				urls.add(jar.toURI().toString());
			}
		}

		return urls;
	}

	private String getApplicationName(String contextPath) {
		// "/shop" gives "shop" and "" gives "ROOT".
		return contextPath.length() > 0 ? contextPath.substring(1) : "ROOT";
	}

	private static class JarFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// The suffix test is case-sensitive, so "lib.JAR" is not accepted.
			return pathname.getPath().endsWith(".jar");
		}
	}
	
	private class LoggingClassFileTransformer implements ClassFileTransformer {
		private final ClassFileTransformer delegate;
		
		public LoggingClassFileTransformer(ClassFileTransformer delegate) {
			this.delegate = delegate;
		}
		
		public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException{
			// Returns the delegate's result unchanged, including null when the delegate leaves the
			// class as it is.
			byte[] result = delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
			return result;
		}
	}
}
