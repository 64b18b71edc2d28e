package com.velrerix.insight.intercept.plugin;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.util.props.NamedPropertySource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current value of each collection setting and tells the registered
 * {@link CollectionSettingsUpdateListener}s about the values settings get. Settings
 * stored in the configuration (by their {@link CollectionSettingName#getCollectionSettingsKey()})
 * are loaded at creation and take precedence over the values settings are registered with.
 */
public class CollectionSettingsRegistry {
    /**
     * Holder class: the instance, and its reading of the configuration, are created on the first
     * getInstance call. Class initialization makes that creation happen once, even with concurrent
     * callers.
     */
    private static final class LazyFieldHolder {
        static final CollectionSettingsRegistry INSTANCE = new CollectionSettingsRegistry(ConfigUtils.getInstance());
    }

    public static CollectionSettingsRegistry getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    /**
     * Guarded by synchronizing on the map itself. Listeners are always called outside that lock.
     */
    private final Map<CollectionSettingName, Serializable> settings = new HashMap<CollectionSettingName, Serializable>();
    /**
     * Copy-on-write, so notifying iterates a snapshot even while listeners are being added.
     */
    private final List<CollectionSettingsUpdateListener> listeners = new CopyOnWriteArrayList<CollectionSettingsUpdateListener>();

    CollectionSettingsRegistry(NamedPropertySource config) {
        // Keys that are not collection settings are skipped. Values are typed by getTyped, so "5"
        // is stored as Long 5.
        for (String key : config.getPropertyNames()) {
            CollectionSettingName name = CollectionSettingName.getCollectionSettings(key);
            if (name != null) {
                settings.put(name, getTyped(config.getProperty(key)));
            }
        }
    }

    public void addListener(CollectionSettingsUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Makes the setting known with the given value unless it already has one (e.g., from
     * the configuration), and tells the listeners the value it has.
     */
    public void register(CollectionSettingName name, Serializable defaultValue) {
        Serializable value;
        synchronized (settings) {
            // re-keyed so that the registered name, which carries the description, is the one reported
            Serializable prev = settings.remove(name);
            value = (prev == null) ? defaultValue : prev;
            settings.put(name, value);
        }

        // Called outside the lock, so a listener can read or set settings. Listeners are told even
        // when the value did not change.
        notifyListeners(name, value);
    }

    /**
     * Tells the listeners about the value only if it differs from the current one
     */
    public void set(CollectionSettingName name, Serializable value) {
        Serializable prev;
        synchronized (settings) {
            // A null value is stored as well. Setting null on a setting with no entry does not
            // notify, since both are null.
            prev = settings.put(name, value);
        }

        if (!Objects.equals(prev, value)) {
            notifyListeners(name, value);
        }
    }

    public Serializable get(CollectionSettingName name) {
        synchronized (settings) {
            return settings.get(name);
        }
    }

    /**
     * @return A copy of the current settings
     */
    public Map<CollectionSettingName, Serializable> getCollectionSettings() {
        synchronized (settings) {
            return new HashMap<CollectionSettingName, Serializable>(settings);
        }
    }

    private void notifyListeners(CollectionSettingName name, Serializable value) {
        for (CollectionSettingsUpdateListener listener : listeners) {
            // An exception from a listener reaches the caller, and the listeners after it are not
            // told.
            listener.incrementalUpdate(name, value);
        }
    }

    /**
     * @param value A setting value as written in a properties file
     * @return {@link Boolean} for {@code true}/{@code false} (any case), {@link Long} for
     * an integer, otherwise the string itself
     */
    public static Serializable getTyped(String value) {
        // A null value matches neither word; Long.valueOf then throws NumberFormatException for
        // it, so null is returned.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }

        try {
            // No trimming, so " 5" stays a string. So do "2.5" and integers beyond the long range.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * @throws IllegalArgumentException if the value is neither a {@link Boolean}
     * nor a {@code true}/{@code false} string (any case)
     */
    public static boolean getBooleanSettingValue(Serializable value) {
        // Strings go through getTyped first, so "TRUE" passes but "yes" and "1" throw.
        Serializable typed = (value instanceof String) ? getTyped((String) value) : value;
        if (!(typed instanceof Boolean)) {
            throw new IllegalArgumentException("Not a boolean setting value: " + value);
        }

        return (Boolean) typed;
    }

    /**
     * @throws IllegalArgumentException (a {@link NumberFormatException} for a string)
     * if the value is neither a number nor an integer string
     */
    public static int getIntegerSettingValue(Serializable value) {
        if (value instanceof Number) {
            // intValue truncates: Long 3000000000 gives -1294967296, and 2.9 gives 2.
            return ((Number) value).intValue();
        }

        if (value instanceof String) {
            // Trimmed, unlike getTyped. A string beyond the int range throws NumberFormatException
            // rather than wrapping.
            return Integer.parseInt(((String) value).trim());
        }

        throw new IllegalArgumentException("Not an integer setting value: " + value);
    }
}
