/*
 * AspectJ aspect that wraps ApplicationContext.getInitParameter and getInitParameterNames so that
 * parameters parsed from the web.xml and context files fill in what Tomcat does not return. Both
 * advices run only while the static requiresPatching flag is true. The static initializer sets
 * that flag when the system property allows it and ApplicationContext declares mergeParameters.
 * Parsed parameters are cached per context in contextParamsMap and resolved through the registered
 * TomcatInsightAgentPluginsHelper. The single aspect instance is built in the static initializer.
 * If that fails, the cause is kept and aspectOf reports it through NoAspectBoundException.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.AbstractLoadingAspect;
import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.ReflectionUtils;
import com.velrerix.insight.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.apache.catalina.core.ApplicationContext;
import org.apache.catalina.deploy.ApplicationParameter;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

/**
 * If the Tomcat {@link ApplicationContext} has a <code>mergeParameters</code>
 * method (and patching is enabled), supplements the initialization parameters
 * it exposes with the ones read from the <code>web.xml</code> file and the
 * context file
 *
 */
@Aspect
public class TomcatServletContextPatchAspect extends AbstractLoadingAspect {
    /**
     * Assigned in the static initializer and used by recoverContextParameters to parse and merge
     * the parameter files.
     */
    private static TomcatInsightAgentPluginsHelper helper;
    private static boolean  requiresPatching;
    /**
     * Cache keyed by "path[name]", for example "/shop[Shop]" for context path "/shop" named
     * "Shop". It is shared by all threads, so every access synchronizes on the map itself.
     */
    private final Map<String,Map<String,ApplicationParameter> > contextParamsMap=
        new TreeMap<String,Map<String,ApplicationParameter> >();
    public TomcatServletContextPatchAspect () {
        // requiresPatching is already set when this runs, because postClinit creates the instance
        // only after the flag is assigned.
        _logger.info(getClass().getSimpleName() + "[patching=" + requiresPatching + "]");
    }

    /*
     * @see com.velrerix.insight.AbstractLoadingAspect#getInsightAgentPluginsHelper()
     */
    @Override
    protected InsightAgentPluginsHelper getInsightAgentPluginsHelper() {
        return helper;
    }

    @SuppressWarnings("unused")
    @Pointcut(value =
        "execution(java.lang.String org.apache.catalina.core.ApplicationContext.getInitParameter(java.lang.String)) && (target(context) && args(name))",
        argNames="context,name")
    public void pointcutGetInitParameter(ApplicationContext context,String name) {
        /* Nothing to do here */
    }
    @SuppressAjWarnings("adviceDidNotMatch")
    @Around(value = "ifGetInitParameter(context,name)", argNames="context,name,call")
    public String aroundGetInitParameter(ApplicationContext context, String name, ProceedingJoinPoint call) throws Throwable {
        // Tomcat's own lookup runs first, and its result is handed on so that parsed values only
        // fill gaps.
        return resolveInitParameter(context, name, (String) call.proceed());
    }
    String resolveInitParameter (ServletContext context, String name, String value) {
        // A non-empty value from Tomcat always wins. Example: Tomcat returns null for "timeout"
        // and the parsed map has timeout=30, so "30" is returned. If the parsed map lacks the
        // name, the original null or empty value is returned.
        if (StringUtil.isEmpty(value)) {
            final Map<String,ApplicationParameter>  paramsMap=recoverContextParameters(context);
            final ApplicationParameter  param=paramsMap.get(name);
            if (param != null) {
                return param.getValue();
            }
        }

        return value;
    }

    @SuppressWarnings("unused")
    @Pointcut(value =
        "execution(java.util.Enumeration org.apache.catalina.core.ApplicationContext.getInitParameterNames()) && target(context)",
        argNames="context")
    public void pointcutGetInitParameterNames(ApplicationContext context) {
        /* Nothing to do here */
    }
    @SuppressWarnings("rawtypes")
    @SuppressAjWarnings({"adviceDidNotMatch", "uncheckedAdviceConversion"})
    @Around(value = "ifGetInitParameterNames(context)", argNames="context,call")
    public Enumeration aroundGetInitParameterNames(ApplicationContext context, ProceedingJoinPoint call) throws Throwable {
        return recoverParametersNames(context, (Enumeration) call.proceed());
    }
    /**
     * @return The result of going over the original enumeration and
     * adding as necessary more parameter names extracted from the context
     */
    Enumeration recoverParametersNames (ServletContext context, Enumeration<?> names) {
        // A HashSet drops names reported both by Tomcat and by the parsed files, but the
        // enumeration order is not kept.
        final Collection<Object>    namesList=new HashSet<Object>();
        while ((names != null) && names.hasMoreElements()) {
            final Object    n=names.nextElement();
            // Null entries from the original enumeration are skipped so that none end up in the
            // result.
            if (n == null) {
                continue;
            }

            namesList.add(n);
        }

        final Map<String,ApplicationParameter>  paramsMap=recoverContextParameters(context);
        if (MapUtil.size(paramsMap) > 0) {
            namesList.addAll(paramsMap.keySet());
        }

        return Collections.enumeration(namesList);
    }
    /**
     * @return A ready-to-use map of the extracted parameters
     * by parsing the web.xml file (if exists) and the context.xml
     * file (if exists)
     */
    Map<String,ApplicationParameter> recoverContextParameters (ServletContext context) {
        final String    path=context.getContextPath(), name=context.getServletContextName();
        final String    key=path + "[" + name + "]";
        // The lock is held only for the lookup and the store, not during parsing. Two threads
        // missing the same key may both parse, and the later put replaces the earlier map.
        synchronized(contextParamsMap) {
            final Map<String,ApplicationParameter>  paramsMap=contextParamsMap.get(key);
            if (paramsMap != null) {
                return paramsMap;
            }
        }

        // Parsing and merging go through the helper; read failures come back as empty maps rather
        // than exceptions.
        final Map<String,ApplicationParameter>  paramsMap=helper.resolveServletContextParameters(context);
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("recoverContextParameters(" + key + "): " + paramsMap);
        }
        synchronized(contextParamsMap) {
            contextParamsMap.put(key, paramsMap);
        }
        return paramsMap;
    }

    /*
     * The advice is applied only if patching is required
     */
    @Pointcut(value = "pointcutGetInitParameter(context,name) && if()", argNames="context,name")
    public static final boolean ifGetInitParameter (ApplicationContext context,String name) {
        return requiresPatching;
    }
    @Pointcut(value = "pointcutGetInitParameterNames(context) && if()", argNames="context")
    public static final boolean ifGetInitParameterNames (ApplicationContext context) {
        return requiresPatching;
    }

    private static  TomcatServletContextPatchAspect perSingletonInstance;
    /**
     * Throws when static initialization failed, attaching the stored cause.
     */
    public static TomcatServletContextPatchAspect aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com_velrerix_insight_bootstrap_tomcat_TomcatServletContextPatchAspect", initFailureCause);
        }
        return perSingletonInstance;
    }
    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
    private static Throwable  initFailureCause;
    static {
        // Any Throwable is caught, so class loading never fails here; perSingletonInstance then
        // stays null and hasAspect returns false.
        try {
            helper = TomcatInsightAgentPluginsHelper.getInstance();

            final Method    mergeParmsMethod;
            // The property defaults to "true"; setting it to false disables patching without
            // looking up the method.
            if (Boolean.parseBoolean(System.getProperty("insight.tomcat.servlet.context.path", "true"))) {
                mergeParmsMethod = ReflectionUtils.findMethod(ApplicationContext.class, "mergeParameters");
            } else {
                mergeParmsMethod = null;
            }
            // Patching is on only when mergeParameters was found.
            requiresPatching = (mergeParmsMethod != null);
            postClinit();
        } catch(Throwable t) {
            initFailureCause = t;
        }
    }
    private static void postClinit() {
        perSingletonInstance = new TomcatServletContextPatchAspect();
    }
}
