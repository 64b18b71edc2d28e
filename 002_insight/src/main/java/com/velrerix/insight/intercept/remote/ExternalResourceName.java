package com.velrerix.insight.intercept.remote;

import com.velrerix.insight.intercept.resource.ResourceName;

/**
 * The name of a resource outside the application that it calls or is called by, e.g. a database.
 */
public class ExternalResourceName extends ResourceName {
    private ExternalResourceName() {
    }

    private static final long serialVersionUID = 8101559937006366302L;

    private ExternalResourceName(String name) {
        super(name);
    }

    /**
     * @return null for a null name (e.g. a key's absent "ExternalParent")
     */
    public static ExternalResourceName valueOf(String name) {
        // Each call makes a new instance, so names must be compared with equals, never with ==.
        return (name == null) ? null : new ExternalResourceName(name);
    }
}
