package com.velrerix.insight.collection.strategies;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;

/**
 * Decides whether an aspect collects at a join point: it does while the "enabled" collection
 * setting of its plugin ({@code insight.collection.<plugin>.enabled}) is true, the default.
 */
public class CollectionStrategyRunner {
    public static final String ENABLED_SETTING = "enabled";

    private static final class LazyFieldHolder {
        private static final CollectionStrategyRunner INSTANCE = new CollectionStrategyRunner(CollectionSettingsRegistry.getInstance());
    }

    public static CollectionStrategyRunner getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private final CollectionSettingsRegistry registry;
    private final Map<String, CollectionSettingName> enabledSettings = new ConcurrentHashMap<String, CollectionSettingName>();

    CollectionStrategyRunner(CollectionSettingsRegistry settingsRegistry) {
        registry = settingsRegistry;
    }

    public boolean collect(CollectionAspectProperties aspect, JoinPoint.StaticPart target) {
        // The join point is not consulted; only the plugin's setting decides.
        return CollectionSettingsRegistry.getBooleanSettingValue(registry.get(resolveEnabledSetting(aspect.getPluginName())));
    }

    /**
     * The setting of a plugin is registered, enabled by default, the first time one of its aspects
     * asks.
     */
    private CollectionSettingName resolveEnabledSetting(String plugin) {
        // computeIfAbsent registers each plugin's setting at most once, even when threads race; a
        // null plugin name throws NullPointerException.
        return enabledSettings.computeIfAbsent(plugin, p -> {
            CollectionSettingName name = new CollectionSettingName(ENABLED_SETTING, p, "Whether the " + p + " plugin collects");
            // Registered as TRUE, so a plugin collects until its setting is turned off.
            registry.register(name, Boolean.TRUE);
            return name;
        });
    }
}
