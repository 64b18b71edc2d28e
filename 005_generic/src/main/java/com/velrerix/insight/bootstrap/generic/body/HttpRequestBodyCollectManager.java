/*
 * Request-side collection settings, kept as one shared instance created on the first getInstance
 * call. The holder class idiom makes that creation happen only once, even under concurrent calls.
 */
package com.velrerix.insight.bootstrap.generic.body;

import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;

/**
 *
 * Utility class to manage http body request collection.
 *
 */
public final class HttpRequestBodyCollectManager extends AbstractHttpBodyCollectManager {

    private static final class LazyFieldHolder {
        static final HttpRequestBodyCollectManager INSTANCE = new HttpRequestBodyCollectManager();
    }

    public static final HttpRequestBodyCollectManager getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private HttpRequestBodyCollectManager() {
        this(CollectionSettingsRegistry.getInstance());
    }

    /**
     * Package-visible constructor that lets code in the same package supply a different registry.
     */
    HttpRequestBodyCollectManager(final CollectionSettingsRegistry registry) {
        super(registry);
    }

    @Override
    protected Type getType() {
        return Type.request;
    }
}
