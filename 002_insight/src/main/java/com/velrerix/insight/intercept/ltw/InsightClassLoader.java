package com.velrerix.insight.intercept.ltw;

import com.velrerix.insight.intercept.application.ApplicationName;

import java.net.URL;
import java.util.Collection;

/**
 * A class loader of an application that Insight weaves: it knows the application it
 * loads and lets Insight add its plugins to its lookup path.
 */
public interface InsightClassLoader {
    ApplicationName getApplicationName();

    Collection<URL> getLookupUrls();

    /**
     * Adds a URL to the loader's lookup path, e.g. one of Insight's plugins.
     */
    void addLookupUrl(URL url);
}
