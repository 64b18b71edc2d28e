/*
 * Four around-advices catch the resource lookups getResource, getResources, findResource and
 * findResources on ClassLoader and its subclasses. Each one first lets the real lookup run with
 * the same loader and name. It then passes the result to a plugins helper taken from the parent
 * aspect, and the caller gets whatever the helper returns. Any throwable from the real call,
 * checked ones included, is rethrown unchanged through the generic rethrow helper, so no advice
 * method needs a throws clause.
 */
package com.velrerix.insight.bootstrap.generic.ltw;

import com.velrerix.insight.AbstractLoadingAspect;
import com.velrerix.insight.InsightAgentPluginsHelper;

import java.net.URL;
import java.util.Enumeration;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.SuppressAjWarnings;

/**
 * Useful handling resource filtering
 */
@Aspect
public abstract class AbstractClassLoaderMixinAspect extends AbstractLoadingAspect {
    protected AbstractClassLoaderMixinAspect () {
        super();
    }

    /**
     * The pointcut binds the intercepted loader and the requested name. Suppressing
     * adviceDidNotMatch keeps weaving quiet for loaders that never declare this method.
     */
    @Around(value="(execution(* ClassLoader+.getResource(String)) && (target(loader) && args(name)))", argNames="pjp,loader,name")
    @SuppressAjWarnings(value={"adviceDidNotMatch"})
    public URL aroundGetResource(ProceedingJoinPoint pjp, ClassLoader loader, String name) {
        try {
            // The real lookup runs before filtering, so the helper sees the actual result, which
            // may be null when nothing was found.
            return filterResourceResult(loader, name, AbstractClassLoaderMixinAspect.proceedGetResource(loader, name, pjp));
        } catch (Throwable throwable) {
            // rethrow never returns normally. The throw keyword here only satisfies the compiler,
            // and the original throwable is what propagates.
            throw AbstractClassLoaderMixinAspect.rethrow(throwable);
        }
    }

    static URL proceedGetResource(ClassLoader loader, String name, ProceedingJoinPoint pjp) throws Throwable {
        // The bound loader and name are passed back to proceed, so the original method runs on the
        // same loader with the same name.
        return (URL)pjp.proceed(new Object[]{loader, name});
    }

    @Around(value="(execution(* ClassLoader+.getResources(String)) && (target(loader) && args(name)))", argNames="pjp,loader,name")
    @SuppressAjWarnings(value={"adviceDidNotMatch"})
    public Enumeration<URL> aroundGetResources(ProceedingJoinPoint pjp, ClassLoader loader, String name) {
        try {
            return filterResourceResult(loader, name, AbstractClassLoaderMixinAspect.proceedGetResources(loader, name, pjp));
        } catch (Throwable throwable) {
            throw AbstractClassLoaderMixinAspect.rethrow(throwable);
        }
    }

    static Enumeration proceedGetResources(ClassLoader loader, String name, ProceedingJoinPoint pjp) throws Throwable {
        return (Enumeration)pjp.proceed(new Object[]{loader, name});
    }

    @Around(value="(execution(* ClassLoader+.findResource(String)) && (target(loader) && args(name)))", argNames="pjp,loader,name")
    @SuppressAjWarnings(value={"adviceDidNotMatch"})
    public URL aroundFindResource(ProceedingJoinPoint pjp, ClassLoader loader, String name) {
        try {
            return filterResourceResult(loader, name, AbstractClassLoaderMixinAspect.proceedFindResource(loader, name, pjp));
        } catch (Throwable throwable) {
            throw AbstractClassLoaderMixinAspect.rethrow(throwable);
        }
    }

    static URL proceedFindResource(ClassLoader loader, String name, ProceedingJoinPoint pjp) throws Throwable {
        return (URL)pjp.proceed(new Object[]{loader, name});
    }

    @Around(value="(execution(* ClassLoader+.findResources(String)) && (target(loader) && args(name)))", argNames="pjp,loader,name")
    @SuppressAjWarnings(value={"adviceDidNotMatch"})
    public Enumeration<URL> aroundFindResources(ProceedingJoinPoint pjp, ClassLoader loader, String name) {
        try {
            return filterResourceResult(loader, name, AbstractClassLoaderMixinAspect.proceedFindResources(loader, name, pjp));
        } catch (Throwable throwable) {
            throw AbstractClassLoaderMixinAspect.rethrow(throwable);
        }
    }

    static Enumeration proceedFindResources(ClassLoader loader, String name, ProceedingJoinPoint pjp) throws Throwable {
        return (Enumeration)pjp.proceed(new Object[]{loader, name});
    }

    protected URL filterResourceResult(final ClassLoader loader, final String name, final URL url) {
        final InsightAgentPluginsHelper helper = getInsightAgentPluginsHelper();
        URL actResult = helper.filterAopResourceURL(name, loader, url);
        return actResult;
    }

    /**
     * The enumeration overload is chosen for the getResources and findResources advices. It
     * returns the helper's enumeration in place of the original one.
     */
    protected Enumeration<URL> filterResourceResult(final ClassLoader loader, final String name, final Enumeration<URL> urls) {
        final InsightAgentPluginsHelper helper = getInsightAgentPluginsHelper();
        final Enumeration<URL> actResult = helper.filterResourcesURLs(name, loader, urls);

        return actResult;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, and T is inferred as RuntimeException at the call
        // sites. A checked exception therefore escapes without being wrapped.
        throw (T) thrown;
    }
}
