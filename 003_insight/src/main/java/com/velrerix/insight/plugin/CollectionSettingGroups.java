/*
 * Exposes the global and local result lists produced by grouping collection settings.
 */
package com.velrerix.insight.plugin;

import java.util.List;

public interface CollectionSettingGroups {

    List<CollectionSettingGroup> getGlobalResults();

    List<CollectionSettingGroup> getLocalResults();

}
