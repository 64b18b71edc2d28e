/*
 * Mixes the Insight class loader interface into WebappClassLoader and its subclasses, and changes
 * two points in their life when Insight is enabled. After each such loader is constructed, its
 * application name is resolved through the classloading helper and the Insight jars are added to
 * its classpath. Around the loader's filter(String) call, a false result becomes true for class
 * names that the plugins helper reports as packed artifact classes. The enabled flag is read once,
 * when the aspect class initializes, so later changes to Insight's enabled state do not affect
 * these pointcuts.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.Insight;
import com.velrerix.insight.InsightAgentClassloadingHelper;
import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.bootstrap.generic.ltw.AbstractClassLoaderMixinAspect;
import com.velrerix.insight.bootstrap.generic.ltw.InsightClassLoaderMixinAspect;

import java.net.URLClassLoader;

import org.apache.catalina.loader.WebappClassLoader;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

@Aspect
public class TomcatClassLoaderMixinAspect extends AbstractClassLoaderMixinAspect {

	protected static final TomcatInsightAgentPluginsHelper helper = TomcatInsightAgentPluginsHelper.getInstance();
	protected static final Insight insight = helper.getInsight();
    /**
     * The if() pointcuts below return this cached value instead of asking Insight on every call.
     */
    protected static final boolean insightEnabled = insight.isInsightEnabled();

	@Override
	protected InsightAgentPluginsHelper getInsightAgentPluginsHelper() {
		return helper;
	}

	/**
	 * Each WebappClassLoader subtype instance gets its own mixin, built with the loader as its
	 * argument; this is what makes the cast in afterClassLoaderCreated succeed.
	 */
	@DeclareMixin("org.apache.catalina.loader.WebappClassLoader+")
	public static InsightClassLoaderMixinAspect.InsightClassLoaderMixin declaredMixin(Object loader) {
		return new InsightClassLoaderMixinAspect.InsightClassLoaderMixin.Impl(loader);
	}

	/**
	 * Binds the newly constructed object through this(), typed as URLClassLoader.
	 */
	@Pointcut(value="(execution(org.apache.catalina.loader.WebappClassLoader+.new(..)) && this(loader))", argNames="loader")
	void classLoaderCreated(
			URLClassLoader loader) {
	}


	@SuppressAjWarnings("adviceDidNotMatch")
	@After(value="insightEnabledForLoader(loader)", argNames="loader")
	public void afterClassLoaderCreated(URLClassLoader loader) {
		// The extension of this interface by the aspect makes the assignment valid - so it is
		// not even necessary to check since execution will fail if otherwise
		if (loader instanceof InsightClassLoaderMixinAspect.InsightClassLoaderMixin) {
			final InsightClassLoaderMixinAspect.InsightClassLoaderMixin mixin = (InsightClassLoaderMixinAspect.InsightClassLoaderMixin) loader;
			// The application name is resolved on the mixin first, and then the jars are added
			// using this aspect's helper.
			final InsightAgentClassloadingHelper clHelper = InsightAgentClassloadingHelper.getInstance();
			clHelper.resolveLoaderApplicationName(mixin);
			mixin.addInsightJarsToClasspath(helper);
		}
	}

	@Pointcut(value="classLoaderCreated(loader) && if()", argNames="loader")
	public static final boolean insightEnabledForLoader (
				final URLClassLoader loader) {
		return insightEnabled;
	}

	@SuppressAjWarnings("adviceDidNotMatch")
	@Around(value="insightEnabledForFilter(loader, className)", argNames="loader,className,pjp")
	public boolean aroundFilter(WebappClassLoader loader, String className, ProceedingJoinPoint pjp) throws Throwable {
		// Only a false result can change; a true result, or a name that is not a packed artifact
		// class, keeps the original answer.
		boolean result = ((Boolean) pjp.proceed()).booleanValue();
		if (!result) {
			final InsightAgentPluginsHelper agHelper = getInsightAgentPluginsHelper();
			if (agHelper.isPackedArtifactClass(className)) {
				return true;
			}
		}

		return result;
	}

	/**
	 * Matches filter(String) executing on a WebappClassLoader and binds the class name argument;
	 * if() returns the cached flag.
	 */
	@Pointcut(value="execution(* filter(String)) && target(loader) && args(className) && if()", argNames="loader,className")
	public static final boolean insightEnabledForFilter (
			WebappClassLoader loader, String className) {
		return insightEnabled;
	}
}
