package com.velrerix.insight.intercept.plugin;

import java.io.Serializable;

/**
 * Called on the thread that registered or set the setting, after the registry has released its
 * lock.
 */
public interface CollectionSettingsUpdateListener {
    /**
     * Called by the {@link CollectionSettingsRegistry} when a setting gets a value: at its
     * registration and whenever it is set to a different value.
     */
    void incrementalUpdate(CollectionSettingName name, Serializable value);
}
