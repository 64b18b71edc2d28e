/*
 * Supplies Tomcat-specific answers to the generic ServerDelegate. The constructor looks up
 * ApplicationContext's "context" field by reflection and fails at once with IllegalStateException
 * if it is absent. createApplicationName reads that field from the servlet context to reach the
 * catalina Context. It takes the context's parent as the Host and combines the host name with the
 * context name.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.bootstrap.generic.ServerDelegate;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.util.ExtraReflectionUtils;

import java.lang.reflect.Field;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.ApplicationContext;

public class TomcatServerDelegate extends ServerDelegate {
    /**
     * Holds the reflective handle, resolved once per delegate and reused for every servlet
     * context.
     */
    private final Field _contextField;
    public TomcatServerDelegate () {
        _contextField = ExtraReflectionUtils.getAccessibleField(ApplicationContext.class, "context");
        if (_contextField == null) {
            throw new IllegalStateException("No context field found");
        }
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.ServerDelegate#createApplicationName(javax.servlet.ServletContext)
     */
    @Override
    public ApplicationName createApplicationName(ServletContext ctx) {
        // Only Tomcat's ApplicationContext carries the reflected field, so any other
        // ServletContext is rejected with IllegalArgumentException.
        if (!(ctx instanceof ApplicationContext)) {
            throw new IllegalArgumentException("Provided context not " + ApplicationContext.class.getSimpleName() + ": " + ctx);
        }

        Context catalinaContext = ExtraReflectionUtils.getFieldValue(_contextField, ctx, Context.class);
        // Assumes the context's parent is a Host; another parent type fails with
        // ClassCastException.
        Host    host=(Host) catalinaContext.getParent();
        return createApplicationName(host.getName(), catalinaContext.getName());
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.ServerDelegate#getContextPath(javax.servlet.ServletContext)
     */
    @Override
    public String getContextPath(ServletContext context) {
        // The cast assumes an ApplicationContext; another type fails with ClassCastException.
        return ((ApplicationContext) context).getContextPath();
    }
}
