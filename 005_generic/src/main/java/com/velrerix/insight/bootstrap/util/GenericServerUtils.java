package com.velrerix.insight.bootstrap.util;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.util.StringUtil;

import javax.servlet.ServletContext;

public final class GenericServerUtils {
    /**
     * Throws even when reached by reflection, so the class never has an instance.
     */
    private GenericServerUtils() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * @return the application name of the nearest {@link InsightClassLoader} among the loader
     * and its parents - {@link ApplicationName#UNKOWN_APPLICATION} if there is none
     */
    public static ApplicationName currentApplicationName(ClassLoader loader) {
        InsightClassLoader appLoader = ClassLoaderUtils.findInsightWeavingClassLoader(loader);
        // With no weaving loader among the loader and its parents, the application is unknown.
        return (appLoader == null) ? ApplicationName.UNKOWN_APPLICATION : appLoader.getApplicationName();
    }

    /**
     * @return the display name of the context, else its path - "/" for the root context
     */
    public static String makeLabel(ServletContext servletContext) {
        String name = servletContext.getServletContextName();
        // A null or empty display name falls back to the path: e.g. "/shop", or "/" for the root
        // context's empty path.
        if (!StringUtil.isEmpty(name)) {
            return name;
        }
        String path = servletContext.getContextPath();
        return StringUtil.isEmpty(path) ? "/" : path;
    }
}
