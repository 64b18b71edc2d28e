/*
 * Keeps endpoint analyzers in step with the collection settings whose plugin is
 * "user-defined-endpoint". Construction scans the settings registry, parses each matching value
 * into a descriptor, builds an analyzer for it and registers that analyzer with the endpoint
 * analyzers registry, then subscribes for later updates. Each update adds an analyzer for a new
 * setting name, keeps the existing one for a known name, or removes and unregisters it when the
 * value no longer parses. A map keyed by setting name records which analyzer belongs to which
 * setting so it can be unregistered later.
 */
package com.velrerix.insight.intercept.endpoint.userdefined;

import com.velrerix.insight.intercept.endpoint.EndPointAnalyzersRegistry;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.CollectionSettingsUpdateListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class UserDefinedEndPointAnalyzerUpdateListener implements CollectionSettingsUpdateListener {
    private final Logger log = Logger.getLogger(getClass().getName());
    // the element plugin in the collection setting name
    public static final String CS_NAME_PLUGIN = "user-defined-endpoint";

    /**
     * Keyed by the collection setting name (getName), not the plugin, so each named setting owns
     * at most one analyzer; a plain HashMap with no locking around its reads and writes.
     */
    private Map<String, UserDefinedEndPointAnalyzer> userDefinedEndPointAnalzyers = 
        new HashMap<String, UserDefinedEndPointAnalyzer>();

    private final CollectionSettingsRegistry csRegistry;
    private final EndPointAnalyzersRegistry epAnalyzersRegistry;

    /**
     * Holder class: its static field is created by class initialization, which the JVM runs once,
     * on the first getInstance call.
     */
    private static final class LazyFieldHolder {
        static final UserDefinedEndPointAnalyzerUpdateListener INSTANCE = new UserDefinedEndPointAnalyzerUpdateListener();
    }

    public static final UserDefinedEndPointAnalyzerUpdateListener getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private UserDefinedEndPointAnalyzerUpdateListener() {
        this(CollectionSettingsRegistry.getInstance(), EndPointAnalyzersRegistry.getInstance());
    }

    public UserDefinedEndPointAnalyzerUpdateListener(CollectionSettingsRegistry csReg,
            EndPointAnalyzersRegistry epReg) {
        csRegistry = csReg;
        epAnalyzersRegistry = epReg;
        // on construction look at all the exiting collection
        // setting names to check for setting 
        // the defined end point settings.
        getRegisteredUserDefinedEndPointAnalzyers();
        // The scan runs before the listener is added, so settings already in the registry are
        // turned into analyzers before any incremental update arrives.
        csRegistry.addListener(this);
    }

    
    @Override
    public void incrementalUpdate(CollectionSettingName collectionSettingName, Serializable value) {
        // Null values and settings of other plugins are ignored; comparing from the constant side
        // also copes with a null plugin.
        if ((value != null) && CS_NAME_PLUGIN.equals(collectionSettingName.getPlugin())) {
            String newValue = value.toString();
            UserDefinedEndPointAnalyzerDescriptor analyzerDescriptor = 
                UserDefinedEndPointAnalyzerDescriptor.parseCollectionSettingName(newValue);
            String settingName = collectionSettingName.getName();
            log.info("incrementalUpdate recieved(" + settingName + ")[" + newValue + "]");
            if(analyzerDescriptor != null) {
                // check if analyzer already exists for the given collection setting name
                UserDefinedEndPointAnalyzer existingAnalyzer = userDefinedEndPointAnalzyers.get(settingName);
                // A setting name that already has an analyzer is never replaced: an equal
                // descriptor is just logged, and a different one is rejected with the old analyzer
                // kept registered.
                if(existingAnalyzer != null) {
                    UserDefinedEndPointAnalyzerDescriptor existingDescriptor = existingAnalyzer.getDescriptor();
                    // check if existing and new descriptor are same. if same then ignore.
                    if(existingDescriptor.equals(analyzerDescriptor) == true) {
                        log.info("userDefinedEndPointAnalyzer already exists for(" + settingName + ")[" + newValue + "]");
                    }
                    else {
                        log.severe("userDefinedEndPointAnalyzer already exists for(" + settingName + ") with this differnt value [" + existingDescriptor + "]. Cannot use new value - " + newValue);
                    }
                } 
                else {
                    // The analyzer is registered with the endpoint registry before it is stored
                    // here, so the map holds only analyzers that went through registerAnalyzer.
                    UserDefinedEndPointAnalyzer createdAnalzyer = createAndRegisterEndPointAnalyzer(analyzerDescriptor, settingName);
                    userDefinedEndPointAnalzyers.put(settingName, createdAnalzyer);
                    log.info("Succesfully created userDefinedEndPointAnalyzer for(" + settingName + ")[" + newValue + "]");
                }
            } 
            else {
                // A value that does not parse into a descriptor acts as a removal: the analyzer
                // mapped to this setting name, if any, is dropped from the map and unregistered.
                UserDefinedEndPointAnalyzer userDefinedEndPointAnalyzer = userDefinedEndPointAnalzyers.remove(settingName);
                if (userDefinedEndPointAnalyzer != null) {
                    boolean successfullyUnregisterd = epAnalyzersRegistry.unregisterUserDefinedEndPointAnalyzer(userDefinedEndPointAnalyzer);
                    // The map entry is already removed at this point, so a failed unregister only
                    // logs and is not retried later.
                    if(successfullyUnregisterd == false) {
                        log.severe("Could not unregister UserDefinedEndPointAnalyzer for the collection setting name: " + settingName + ".Recieved value - " + newValue);
                    }   
                    else {
                        log.info("Succesfully deleted userDefinedEndPointAnalyzer for(" + settingName + ")[" + newValue + "]");
                    }
                }
                else {
                    log.severe("Could not create UserDefinedEndPointAnalyzer for(" + settingName + ")[" + newValue + "]");
                }
            }
        }
    }

    /**
     * Goes thru the collection settings looking for those whose plugin is CS_NAME_PLUGIN
     * and creates and registers an analyzer for each valid value.
     */
    private void getRegisteredUserDefinedEndPointAnalzyers() {
        Map<CollectionSettingName, Serializable> collectionSettings = csRegistry.getCollectionSettings();
        for (Map.Entry<CollectionSettingName, Serializable> entry : collectionSettings.entrySet()) {
            CollectionSettingName key = entry.getKey();
            String pluginName = key.getPlugin();
            if(CS_NAME_PLUGIN.equals(pluginName)) {
                // The value is cast straight to String here, whereas incrementalUpdate calls
                // toString on it.
                String newValue = (String) entry.getValue();
                UserDefinedEndPointAnalyzerDescriptor analyzerDescriptor = 
                    UserDefinedEndPointAnalyzerDescriptor.parseCollectionSettingName(newValue);
                String descriptorKey = key.getName();
                if(analyzerDescriptor != null) {
                    UserDefinedEndPointAnalyzer createdAnalyzer = createAndRegisterEndPointAnalyzer(analyzerDescriptor, descriptorKey);
                    userDefinedEndPointAnalzyers.put(descriptorKey, createdAnalyzer);
                }
                else {
                    log.severe("Corrupt value read from the registry for the collection setting name: " + descriptorKey + ". Recieved value - " + newValue);
                }
            }
        }
        // Logs the whole map through its toString, listing every setting name with its analyzer.
        log.info("The following UserDefinedEndPointAnalyzerDescriptors were succesfully generated from the values in the registry:\n" + userDefinedEndPointAnalzyers);
    }

    private UserDefinedEndPointAnalyzer createAndRegisterEndPointAnalyzer(UserDefinedEndPointAnalyzerDescriptor descriptor, String key) {
        // the descriptor is keyed by the collection setting name
        descriptor.setKey(key);
        UserDefinedEndPointAnalyzer analyzer = new UserDefinedEndPointAnalyzer(descriptor);
        epAnalyzersRegistry.registerAnalyzer(analyzer);
        return analyzer;
    }

    public Map<String, UserDefinedEndPointAnalyzer> getUserDefinedEndPoints() {
        // A read-only view rather than a copy, so callers see later additions and removals but
        // cannot change the map themselves.
        return Collections.unmodifiableMap(userDefinedEndPointAnalzyers);
    }

}
