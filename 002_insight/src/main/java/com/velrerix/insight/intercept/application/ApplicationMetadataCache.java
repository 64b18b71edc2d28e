package com.velrerix.insight.intercept.application;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one {@link ApplicationName} instance per application seen by the dashboard, which
 * the traces of the application are then given, and its label.
 */
public class ApplicationMetadataCache {
    private static final ApplicationMetadataCache INSTANCE = new ApplicationMetadataCache();

    public static ApplicationMetadataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Each name maps to itself, so the first instance stored for an equal name is the one handed
     * out.
     */
    private final ConcurrentMap<ApplicationName, ApplicationName> names = new ConcurrentHashMap<ApplicationName, ApplicationName>();

    private ApplicationMetadataCache() {
        super();
    }

    /**
     * @return The cached name equal to the given one - the given one if none was cached yet
     */
    public ApplicationName getApplicationName(ApplicationName name) {
        // putIfAbsent gives concurrent callers with equal names the same instance.
        ApplicationName prev = names.putIfAbsent(name, name);
        return (prev == null) ? name : prev;
    }

    /**
     * @return The name for display - e.g. {@code host/app}
     */
    public String getLabel(ApplicationName name) {
        // Also stores the name in the cache if it was not there yet.
        return getApplicationName(name).getFormatted();
    }
}
