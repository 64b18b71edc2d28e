package com.velrerix.insight.intercept.application;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.resource.ResourceName;

/**
 * The name of a web application: "host|app" when the host is known, else just "app".
 */
public class ApplicationName extends ResourceName {
    private static final long serialVersionUID = -2998620213123096373L;
    public static final ApplicationName UNKOWN_APPLICATION = valueOf("UNKNOWN");

    private ApplicationName(String name) {
        super(name);
    }

    public static ApplicationName valueOf(String name) {
        return new ApplicationName(name);
    }

    public static ApplicationName valueOf(String host, String app) {
        // E.g. ("localhost", "petclinic") gives "localhost|petclinic".
        return valueOf(host + "|" + app);
    }

    /**
     * @param key an application's key, as {@link #makeKey()} gives it
     */
    public static ApplicationName fromResourceKey(ResourceKey key) {
        return valueOf(key.getName());
    }

    /**
     * @return the name for display: "host/app" for "host|app"
     */
    public String getFormatted() {
        // Every '|' becomes '/', e.g. "localhost|petclinic" gives "localhost/petclinic".
        return getName().replace('|', '/');
    }

    public ResourceKey makeKey() {
        // The key's name is the full stored name, so fromResourceKey rebuilds an equal name from
        // it.
        return ResourceKey.valueOf("Application", getName());
    }
}
