/*
 * Response-side collection settings, kept as one shared instance created on the first getInstance
 * call. The holder class idiom makes that creation happen only once, even under concurrent calls.
 */
package com.velrerix.insight.bootstrap.generic.body;

import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;

/**
 *
 * Utility class to manage http body response collection.
 *
 */
public final class HttpResponseBodyCollectManager extends AbstractHttpBodyCollectManager {

    private static final class LazyFieldHolder {
        static final HttpResponseBodyCollectManager INSTANCE = new HttpResponseBodyCollectManager();
    }

    public static final HttpResponseBodyCollectManager getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private HttpResponseBodyCollectManager() {
        this(CollectionSettingsRegistry.getInstance());
    }

    /**
     * Package-visible constructor that lets code in the same package supply a different registry.
     */
    HttpResponseBodyCollectManager(final CollectionSettingsRegistry registry) {
        super(registry);
    }

    @Override
    protected Type getType() {
        return Type.response;
    }
}
