package com.velrerix.insight;

/**
 * The plugins helper used when the container registered none of its own.
 */
public class GenericInsightAgentPluginsHelper extends InsightAgentPluginsHelper {
    /**
     * The instance is created on the first getInstance() call, by class initialization, without
     * locking.
     */
    private static final class LazyFieldHolder {
        private static final GenericInsightAgentPluginsHelper INSTANCE = new GenericInsightAgentPluginsHelper();
    }

    public static GenericInsightAgentPluginsHelper getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    protected GenericInsightAgentPluginsHelper() {
        super();
    }
}
