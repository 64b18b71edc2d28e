package com.velrerix.insight.intercept.plugin;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Names a collection setting of a plugin. Two names are equal when their keys
 * ({@code plugin.name}) are; the description and the informational flag do not count.
 */
public class CollectionSettingName implements Serializable {
    private static final long serialVersionUID = -3283957218846307592L;
    /**
     * Prefix of the setting's key in the properties files and in the agent's runtime state
     */
    private static final String KEY_PREFIX = "insight.collection.";
    /**
     * Plugin of the settings named without one
     */
    private static final String GLOBAL_PLUGIN = "global";

    /**
     * Orders by the full prefixed key string. Like equals, it ignores the description and the
     * informational flag.
     */
    public static final Comparator<CollectionSettingName> BY_KEY_COMPARATOR =
            Comparator.comparing(CollectionSettingName::getCollectionSettingsKey);

    private final String name;
    private final String plugin;
    private final String description;
    private final boolean informational;

    public CollectionSettingName(String name, String plugin, String description, boolean informational) {
        this.name = name;
        this.plugin = plugin;
        this.description = description;
        this.informational = informational;
    }

    public CollectionSettingName(String name, String plugin, String description) {
        this(name, plugin, description, false);
    }

    public CollectionSettingName(String name, String plugin) {
        // The description is an empty string, not null.
        this(name, plugin, "");
    }

    public CollectionSettingName(String name) {
        this(name, GLOBAL_PLUGIN);
    }

    /**
     * @param key A setting key - {@code insight.collection.<plugin>.<name>}, where the plugin
     * is the part up to the first dot after the prefix and the name may hold more dots
     * @return The matching name - {@code null} if the key does not have that shape
     */
    public static CollectionSettingName getCollectionSettings(String key) {
        if ((key == null) || (!key.startsWith(KEY_PREFIX))) {
            return null;
        }

        int pos = key.indexOf('.', KEY_PREFIX.length());
        // Rejects an empty plugin, as in insight.collection..x, and a key ending at the dot, as in
        // insight.collection.web. A key with no dot after the prefix gives -1 and is rejected too.
        if ((pos <= KEY_PREFIX.length()) || (pos >= key.length() - 1)) {
            return null;
        }

        // For example, insight.collection.web.trace.headers gives plugin "web" and name
        // "trace.headers", with an empty description and the flag false.
        return new CollectionSettingName(key.substring(pos + 1), key.substring(KEY_PREFIX.length(), pos));
    }

    public String getName() {
        return name;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getDescription() {
        return description;
    }

    public boolean isInformational() {
        return informational;
    }

    /**
     * @return {@code plugin.name}
     */
    public String getKey() {
        return plugin + "." + name;
    }

    public String getCollectionSettingsKey() {
        return KEY_PREFIX + getKey();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the joined key counts, so plugin "a.b" with name "c" equals plugin "a" with name
        // "b.c".
        return (obj instanceof CollectionSettingName)
            && getKey().equals(((CollectionSettingName) obj).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getCollectionSettingsKey();
    }
}
