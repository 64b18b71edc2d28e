package com.velrerix.insight.bootstrap.generic;

import com.velrerix.insight.bootstrap.util.GenericServerUtils;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.util.ListUtil;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Representing a Servlet Container
 */
public abstract class ServerDelegate {

    /**
     * Logger is named after the runtime subclass, so each server delegate logs under its own name.
     */
    protected final Logger _logger = Logger.getLogger(getClass().getName());

    protected ServerDelegate() {
    }

    /**
     * @param loader The class loader instance involved
     * @return A {@link Collection} of loader {@link URL}s
     * @throws IllegalArgumentException if unknown loader type
     */
    public Collection<URL> getLoaderURLs(Object loader) {
        // Only URLClassLoader exposes its URLs here; a null loader also fails the instanceof test
        // and lands in the exception branch.
        if (loader instanceof URLClassLoader) {
            URL[] urls=((URLClassLoader) loader).getURLs();
            return ListUtil.createURLsSet(urls);
        } else {
            // The message tolerates a null loader by printing null instead of a class name.
            throw new IllegalArgumentException("Unknown loader type ["
                + (loader==null ? null : loader.getClass().getName()) + "]: " + loader);
        }
    }

    /**
     * Adds a {@link URL} to the given loader
     * @param loader The {@link ClassLoader} instance to augment
     * @param url The {@link URL} to add
     * @throws IllegalArgumentException if the {@link URL} could not be added
     */
    public void addUrl(Object loader, URL url) {
        try {
            ClassLoaderUtils.addUrl(loader, url);
            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("addUrl(" + url.toExternalForm() + ") added to loader=" + loader);
            }
        } catch(Exception e) {
            // Any failure from ClassLoaderUtils, checked or not, is rethrown as
            // IllegalArgumentException with the original exception attached as the cause.
            IllegalArgumentException iae=new IllegalArgumentException("Failed (" + e.getClass().getName() + ")"
                     + " adding url=" + url.toExternalForm() + " to loader=" + loader + ": " + e.getMessage());
            // Logged at SEVERE before throwing, so the failure is recorded even if the caller
            // swallows the exception.
            _logger.severe(iae.getMessage());
            iae.initCause(e);
            throw iae;
        }
    }

    /**
     * Returns an {@link ApplicationName} for the specified servlet context.
     *
     * @param servletContext The {@link ServletContext} to use for creating
     *                       the name.
     * @return The {@link ApplicationName} for the specified context.
     * @see #getContextPath(ServletContext)
     * @see #creteApplicationLabel(ServletContext)
     * @see #createApplicationName(String, String)
     */
    public abstract ApplicationName createApplicationName(ServletContext servletContext);

    /**
     * Returns an {@link ApplicationName} for the specified servlet host and
     * context path.
     *
     * @param host        A non-{@code null} host name.
     * @param contextPath A non-{@code null} context path.
     * @return The {@link ApplicationName} for the specified host and context.
     * @see #createApplicationName(ServletContext)
     * @see ApplicationName#valueOf(String, String)
     */
    public ApplicationName createApplicationName(String host, String contextPath) {
        // Delegates straight to ApplicationName.valueOf; both arguments are expected to be
        // non-null.
        return ApplicationName.valueOf(host, contextPath);
    }

    /**
     * Returns the current application context path.
     *
     * @param servletContext The {@link ServletContext} to query for
     *                       context path
     * @return Current application context path
     * @see #createApplicationName(ServletContext)
     */
    public abstract String getContextPath(ServletContext servletContext);

    /**
     * Returns a human readable label for the specified servlet context.
     *
     * @param servletContext The {@link ServletContext} to use for creating
     *                       the name.
     * @return The human readable label for the specified servlet context.
     * @see #createApplicationName(ServletContext)
     * @see GenericServerUtils#makeLabel(ServletContext)
     */
    public String creteApplicationLabel(ServletContext servletContext) {
        // Subclasses may override this to give a server-specific label.
        return GenericServerUtils.makeLabel(servletContext);
    }
}
