/*
 * Keeps the single, process-wide collapse threshold that CollapsingFrameBuilder reads on each
 * exit. The one instance, built when the class loads, registers itself and the setting with the
 * settings registry using the default of 5, then stores any update addressed to that setting.
 */
package com.velrerix.insight.intercept.trace.collapse;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.CollectionSettingsUpdateListener;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Listens to potential updates of the collapsing/pruning repetitive frame builder
 */
final class CollapsingFrameBuilderUpdateListener implements CollectionSettingsUpdateListener {
	private static final CollapsingFrameBuilderUpdateListener	INSTANCE=new CollapsingFrameBuilderUpdateListener();
	private final CollectionSettingName	collectionSettingName;
	/**
	 * Begins at the default, so reads made before any update get 5; being atomic, updates and
	 * reads on other threads see one value.
	 */
	private final AtomicInteger	collapseThreshold=new AtomicInteger(CollapsingFrameBuilder.DEFAULT_COLLAPSE_THRESHOLD);
	
	private CollapsingFrameBuilderUpdateListener () {
		collectionSettingName = new CollectionSettingName("threshold", "collapsing-frame-builder");
		registerSettings(CollectionSettingsRegistry.getInstance());
	}
	
	public static final CollapsingFrameBuilderUpdateListener getInstance () {
		return INSTANCE;
	}
	
	private void registerSettings (CollectionSettingsRegistry settingsRegistry) {
		settingsRegistry.addListener(this);
		settingsRegistry.register(collectionSettingName, CollapsingFrameBuilder.DEFAULT_COLLAPSE_THRESHOLD);
	}
	
	@Override
	public void incrementalUpdate(CollectionSettingName settingName, Serializable updatedValue) {
		// Updates for other settings, and null values, are ignored, keeping the current threshold.
		if ((null == settingName) || (!collectionSettingName.equals(settingName))
		 || (null == updatedValue)) {
			 return;
		}
		
		int	newValue=CollectionSettingsRegistry.getIntegerSettingValue(updatedValue), curValue;
		// getAndSet returns the old value, so only a real change is logged: 5 to 8 logs "5 => 8",
		// while 5 to 5 logs nothing.
		if (newValue != (curValue=collapseThreshold.getAndSet(newValue))) {
			Logger	logger=Logger.getLogger(getClass().getName());
			logger.info("incrementalUpdate(" + settingName + ") " + curValue + " => " + newValue);
		}
	}
	
	public int getThreshold () {
		return collapseThreshold.get();
	}
}
