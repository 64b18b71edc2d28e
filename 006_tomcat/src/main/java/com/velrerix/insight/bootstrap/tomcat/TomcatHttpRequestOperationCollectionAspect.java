/*
 * Supplies the Tomcat-specific hooks for the generic HTTP request collection aspect, with its
 * pointcut bound to StandardContextValve.invoke(Request, Response). The constructor resolves all
 * reflective handles once: a response byte-count method and two fields of ApplicationDispatcher.
 * It throws IllegalStateException if the count method or the dispatcher class cannot be found. The
 * overridden hooks then use these handles to read a dispatcher's URI and class loader, to accept
 * only exact ApplicationDispatcher instances, and to build response details that measure size
 * through the resolved method.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.bootstrap.generic.request.AbstractHttpRequestOperationCollectionAspect;
import com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails;
import com.velrerix.insight.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Response;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TomcatHttpRequestOperationCollectionAspect extends AbstractHttpRequestOperationCollectionAspect {
    /**
     * Single shared helper instance, returned unchanged by getInsightAgentPluginsHelper for every
     * call.
     */
    private static final TomcatInsightAgentPluginsHelper    helper=TomcatInsightAgentPluginsHelper.getInstance();
    /**
     * getContentCountLong is tried first; the constructor falls back to getContentWritten when
     * this lookup yields null.
     */
    private Method  responseSizeMethod=
            ReflectionUtils.findMethod(Response.class, "getContentCountLong");
    private Field   dispatcherContext, dispatcherUri;
    private Class<?>    dispatcherClass;
    
    public TomcatHttpRequestOperationCollectionAspect ()
    {
        if (null == responseSizeMethod) {
            responseSizeMethod = ReflectionUtils.findMethod(Response.class, "getContentWritten");
        }
        
        // Neither method exists, so construction fails rather than leaving
        // createHttpResponseDetailsInstance with a null method.
        if (null == responseSizeMethod) {
            throw new IllegalStateException("Cannot find response size method");
        }

        try
        {
            // Loaded by name; a missing class aborts construction with the class name as the
            // message.
            dispatcherClass = Class.forName("org.apache.catalina.core.ApplicationDispatcher");
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException("org.apache.catalina.core.ApplicationDispatcher", e);
        }
        
        // Handles to the dispatcher's context and requestURI fields, read later by
        // getApplicationLoader and getDispatcherUri.
        dispatcherContext = ReflectionUtils.findField(dispatcherClass, "context", Context.class);
        dispatcherUri = ReflectionUtils.findField(dispatcherClass, "requestURI", String.class);
        // Made accessible so the later ReflectionUtils.getField calls can read them whatever their
        // declared visibility.
        ReflectionUtils.makeAccessible(dispatcherContext);
        ReflectionUtils.makeAccessible(dispatcherUri);
    }

    /*
     * @see com.velrerix.insight.bootstrap.generic.request.AbstractHttpRequestOperationCollectionAspect#getInsightAgentPluginsHelper()
     */
    @Override
    protected final InsightAgentPluginsHelper getInsightAgentPluginsHelper ()
    {
        return helper;
    }
    

    /*
     * @see com.velrerix.insight.bootstrap.generic.request.AbstractHttpRequestOperationCollectionAspect#getDispatcherUri(javax.servlet.RequestDispatcher)
     */
    @Override
    protected String getDispatcherUri (RequestDispatcher dispatcher) {
        // The dispatcher must be an ApplicationDispatcher, the exact type that
        // isDispathcerRelevant checks, for this field read to apply.
        return (String) ReflectionUtils.getField(dispatcherUri, dispatcher);
    }

    /*
     * @see com.velrerix.insight.bootstrap.generic.request.AbstractHttpRequestOperationCollectionAspect#getApplicationLoader(javax.servlet.RequestDispatcher)
     */
    @Override
    protected ClassLoader getApplicationLoader (RequestDispatcher dispatcher)
    {
        // The class loader is taken from the Loader of the Context stored inside the dispatcher.
        final Context  ctx=(Context) ReflectionUtils.getField(dispatcherContext, dispatcher);
        return ctx.getLoader().getClassLoader();
    }
    

    /*
     * @see com.velrerix.insight.bootstrap.generic.request.AbstractHttpRequestOperationCollectionAspect#isDispathcerRelevant(javax.servlet.RequestDispatcher)
     */
    @Override
    protected boolean isDispathcerRelevant (RequestDispatcher dispatcher)
    {
        // exact class match only - sub-classes are not considered relevant
        if (dispatcher.getClass() == dispatcherClass)
            return true;
        else
            return false;
    }

    /*
     * @see com.velrerix.insight.bootstrap.generic.request.AbstractHttpRequestOperationCollectionAspect#createHttpResponseDetailsInstance()
     */
    @Override
    protected HttpResponseDetails createHttpResponseDetailsInstance ()
    {
        // Each call builds a fresh details object, but all of them share the one size method
        // resolved in the constructor.
        return new TomcatHttpResponseDetails(responseSizeMethod);
    }

    /*
     * Matches StandardContextValve.invoke(Request, Response)
     */
    @Pointcut(value="(target(org.apache.catalina.core.StandardContextValve) && (execution(* invoke(org.apache.catalina.connector.Request, org.apache.catalina.connector.Response)) && args(request, response)))",
              argNames="request,response")
    public void process(final HttpServletRequest request, final HttpServletResponse response) { }

    @Override
    protected Servlet retrieveInvokedServlet (JoinPoint jp, HttpServletRequest req, HttpServletResponse rsp) {
        // The cast relies on the pointcut binding Tomcat's connector Request as the request
        // argument.
        final org.apache.catalina.connector.Request  request=(org.apache.catalina.connector.Request) req;
        final Wrapper   wrapper=request.getWrapper();
        // No Wrapper has been assigned to this request, so no invoked servlet is reported.
        if (null == wrapper)
            return null;

        return wrapper.getServlet();
    }

}
