/*
 * Connects Tomcat's StandardContext lifecycle to the coarse-grained application lifecycle tracking
 * of the base aspect, and guards the static-reference cleanup in web application class loaders.
 * The pointcuts match context start, stop, listener stop and ApplicationContext construction.
 * doBeforeDeploy adds an application-name hint to the frame, built from the parent host name and
 * the context path. When Insight is enabled, the around advice skips
 * WebappClassLoader.clearReferencesStaticFinal for any loader that can load the Insight config
 * class, and lets it run for every other loader.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.bootstrap.generic.lifecycle.AbstractCoarseGrainedApplicationLifecycleCollectionAspect;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.util.StringUtil;

import javax.servlet.ServletContext;

import org.apache.catalina.Container;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappClassLoader;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

@Aspect
public class TomcatApplicationLifecycleCollectionAspect extends
        AbstractCoarseGrainedApplicationLifecycleCollectionAspect {

	/**
	 * Probe class: if a web application loader can load it, Insight classes are reachable through
	 * that loader.
	 */
	private static final String INSIGHT_AGENT_TEST_CLASS = "com.velrerix.insight.config.InsightConfig";

	/**
	 * Shared singleton, also handed to the base aspect through getInsightAgentPluginsHelper.
	 */
	private static final TomcatInsightAgentPluginsHelper helper = TomcatInsightAgentPluginsHelper.getInstance();

	@Override
	protected final InsightAgentPluginsHelper getInsightAgentPluginsHelper() {
		return helper;
	}

	/**
	 * The bodies stay empty because, in annotation-style AspectJ, the annotation alone defines the
	 * pointcut.
	 */
	@Pointcut(value="(target(org.apache.catalina.core.StandardContext) && execution(void start()))")
	public void deploy() {
	}

	@Pointcut(value="(target(org.apache.catalina.core.StandardContext) && execution(void stop()))")
	public void undeploy() {
	}

	/**
	 * Matches listenerStop with any return type and any arguments.
	 */
	@Pointcut(value="execution(* org.apache.catalina.core.StandardContext.listenerStop())")
	public void beforeApplicationClassLoaderUnbound() {
	}

	/**
	 * Constructing the context while HostConfig.undeploy is running is excluded, so
	 * undeployment does not count as initialization.
	 */
	@Pointcut(value="(execution(org.apache.catalina.core.ApplicationContext.new(..)) && (!cflow(execution(* org.apache.catalina.startup.HostConfig.undeploy(..))) && this(ctx)))", argNames="ctx")
	public void contextInitialized(ServletContext ctx) {
	}

	/**
	 * Requires the executing object to be a WebappClassLoader and binds it as the loader argument.
	 */
	@Pointcut(value="(target(org.apache.catalina.loader.WebappClassLoader) && (execution(void clearReferencesStaticFinal()) && this(loader)))", argNames="loader")
	public void onClearReferencesStaticFinal(WebappClassLoader loader) {
	}

	/**
	 * Returning null skips the void cleanup method, and only ClassNotFoundException from the probe
	 * lets it proceed; any other exception thrown by loadClass propagates out of the advice.
	 */
	@SuppressAjWarnings("adviceDidNotMatch")
	@Around(value="insightEnabledCondition(loader)", argNames="loader,pjp")
	public Object aroundClearReferencesStaticFinal(WebappClassLoader loader,
			ProceedingJoinPoint pjp) throws Throwable {
		try {
			loader.loadClass(INSIGHT_AGENT_TEST_CLASS);
			// Insight classes visible to this loader - skip the cleansing
			_logger
					.info("skipping cleansing of static references for '"
							+ loader + "'");
			return null;
		} catch (ClassNotFoundException cnfe) {
			// Insight classes not visible to this loader - let the cleansing run
			_logger
					.info("cleansing static references for '" + loader + "'");
			return pjp.proceed();
		}
	}

	@Override
	protected Operation doBeforeDeploy(JoinPoint jp) {
        // The base operation is returned unchanged; this override only adds the hint.
        Operation op = super.doBeforeDeploy(jp);
        StandardContext context = (StandardContext) jp.getTarget();

        // getHostname already substitutes "_" for a missing host, so on this path the "localhost"
        // default is not used.
        String host = adjustContextHost(getHostname(context));
        String name = adjustContextName(context.getName());
        if (!StringUtil.isEmpty(host) && !StringUtil.isEmpty(name)) {
        	// Example: host "localhost" and context name "/shop" give
        	// ApplicationName.valueOf("localhost", "shop").
        	ApplicationName appName = ApplicationName.valueOf(host, name);
        	FrameBuilder frameBuilder = getFrameBuilder();
        	frameBuilder.setHint("applicationName", appName);
        }
        else {
        	_logger.warning("doBeforeDeploy(" + context + ") cannot extract context application");
        }

        return op;
    }

	/**
	 * Uses the name of the parent container; a context with no parent, or a parent with an empty
	 * name, gets "_".
	 */
	private String getHostname(StandardContext context) {
		String hostName = null;
		Container parentHost = context.getParent();
        if (parentHost != null) {
        	hostName=parentHost.getName();
        }

        if (hostName==null || hostName.length() < 1) {
        	hostName="_";
        }

        return hostName;
	}

	static String adjustContextHost(String host) {
		if (StringUtil.isEmpty(host)) {
			return "localhost";
		}

		return host;
	}

	/**
	 * Maps a context path to an application name: null, "" and "/" become "ROOT", "/shop" becomes
	 * "shop", and "shop" stays as it is. Only one leading slash is removed, so "//a" becomes "/a".
	 */
	static String adjustContextName(final String name) {
		if (StringUtil.isEmpty(name)) {
			return "ROOT";
		}
		switch (name.charAt(0)) {
			case '/'    :
				if (name.length() == 1) {
					return "ROOT";
				}
				else {
					return name.substring(1);
				}

			default  :
				return name;
		}
	}

	/**
	 * The if() test calls isInsightEnabled at each matching join point, so the cleanup advice is
	 * inactive whenever Insight is off.
	 */
	@Pointcut(value="onClearReferencesStaticFinal(loader) && if()", argNames="loader")
	public static final boolean insightEnabledCondition(
			WebappClassLoader loader) {
		return isInsightEnabled();
	}
}
