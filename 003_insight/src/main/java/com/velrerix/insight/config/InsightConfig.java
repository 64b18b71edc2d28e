package com.velrerix.insight.config;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.CollectionSyncResult;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The user-configurable properties required for Insight
 */
public class InsightConfig implements Serializable {
	private static final long serialVersionUID = 6340205527988149956L;
	public static final String EXCLUDE_KEY_PREFIX="trace.exclude.path.";
    public static final String MAX_TRACES_RECEIVED_KEY="trace.throughput.max";
    /**
     * The per-minute limit; 600 per minute works out to 10 traces per second.
     */
    public static final int DEFAULT_MAX_TRACES_RECEIEVED_PER_MINUTE=600;	// 600/min = 10 traces/sec
    public static final String DATA_PURGE_INTERVAL_MINUTES_KEY="insight.purge.interval.min";
    public static final int DEFAULT_DATA_PURGE_INTERVAL_MIN=30;	// run data purge once half an hour
    public static final String DATA_PURGE_INTERVAL_SECONDS_KEY="insight.purge.interval.sec";
    /**
     * 1800 seconds is the same half hour as DEFAULT_DATA_PURGE_INTERVAL_MIN, whichever unit is
     * configured.
     */
    public static final int DEFAULT_DATA_PURGE_INTERVAL_SEC=1800;
    public static final String TRACE_EXPIRY_DAYS_KEY="trace.purge.expiry.days";
	public static final int DEFAULT_TRACE_EXPIRY_DAYS=7;	// week
	public static final String TRACE_EXPIRY_MINUTES_KEY="trace.purge.expiry.min";
	/**
	 * 10080 minutes (7 * 24 * 60) is the same week as DEFAULT_TRACE_EXPIRY_DAYS.
	 */
	public static final int DEFAULT_TRACE_EXPIRY_MINUTES=10080;	// week
	public static final String TRACE_EXPIRY_BATCH_SIZE_KEY="trace.purge.batch";
    public static final int DEFAULT_TRACE_EXPIRY_BATCH_SIZE=500;	// how many traces to delete at a time
    public static final String TRACE_MAX_MEMORY_MB="trace.max.memory.mb";
    public static final long DEFAULT_TRACE_MAX_MEMORY_MB=40L;
    public static final String RESOURCE_EXPIRY_BATCH_SIZE_KEY="resource.purge.batch";
    public static final int DEFAULT_RESOURCE_EXPIRY_BATCH_SIZE=1000;
    public static final String METRIC_MAX_GRANULARITY_SEC_KEY="metric.max.granularity.sec";
    public static final int DEFAULT_METRIC_MAX_GRANULARITY_DAYS=365;
    /**
     * A year expressed in seconds, because METRIC_MAX_GRANULARITY_SEC_KEY is read as a seconds
     * value.
     */
    public static final int DEFAULT_METRIC_MAX_GRANULARITY_SEC=Granularity.inDays(DEFAULT_METRIC_MAX_GRANULARITY_DAYS).getSeconds();

    private File configDir, dataDir;

    /**
     * Starts empty, not null, so callers can iterate it on an instance built with the no-arg
     * constructor.
     */
    private List<String> excludeTraceByPath=Collections.emptyList();

    private ServerResource thisServer;
    private int maxTracesReceivedPerMinute=DEFAULT_MAX_TRACES_RECEIEVED_PER_MINUTE;
    private long dataPurgeInterval=TimeUtil.secondsToMillis(DEFAULT_DATA_PURGE_INTERVAL_SEC);
    private long dataExpiryMS=TimeUtil.daysToMillis(DEFAULT_TRACE_EXPIRY_DAYS);
    private int dataPurgeTraceBatchSize=DEFAULT_TRACE_EXPIRY_BATCH_SIZE;
    private int dataPurgeResourceBatchSize=DEFAULT_RESOURCE_EXPIRY_BATCH_SIZE;
    private Granularity metricMaxGranularity=Granularity.inDays(DEFAULT_METRIC_MAX_GRANULARITY_DAYS);
    /**
     * The field holds bytes; the constant is in megabytes, so 40 MB is 41943040 bytes.
     */
    private long maxTraceMemory=DEFAULT_TRACE_MAX_MEMORY_MB * 1024L * 1024L;    // some reasonable default...

    public InsightConfig () {
        // does NOT set any directories by default
    }
    
    public InsightConfig (Properties props) {
        this(PropertiesUtil.toPropertySource(props));
    }
    
    public InsightConfig (NamedPropertySource props) {
        // fromProperties updates the instance it is given and returns it; any other result means
        // the two instances got out of step.
        final InsightConfig res=fromProperties(this, props);
        if (res != this) {
            throw new IllegalStateException("Mismatched initialized instances");
        }
    }
    /**
     * @return directory in which data collected is stored locally (null=unknown)
     */
    public File getDataDir () {
        return dataDir;
    }

    public void setDataDir (File dir) {
        dataDir = dir;
    }
    /**
     * @return directory where local Insight configuration is stored (null=unknown)
     */
    public File getConfigDir () {
        return configDir;
    }

    public int getMaxTracesReceivedPerMinute() { 
        return maxTracesReceivedPerMinute; 
    }
    public void setMaxTracesReceivedPerMinute(int maxPerMinute) { 
        maxTracesReceivedPerMinute = maxPerMinute; 
    }

    public void setConfigDir (File d) {
        configDir = d;
    }
    /**
     * @return paths whose traces are excluded
     */
    public List<String> getExcludeTraceByPath () {
        return excludeTraceByPath;
    }

    public void setExcludeTraceByPath (Collection<String> paths) {
        // Copies the input and wraps it read-only, so later changes to the caller's collection do
        // not show through; a null argument fails here.
        excludeTraceByPath = Collections.unmodifiableList(new ArrayList<String>(paths));
    }
    
    public ServerResource getThisServer () {
        return thisServer;
    }

    public void setThisServer (ServerResource server) {
        thisServer = server;
    }
    /**
     * Sets the server identity from its name
     * @param name The server name as a string
     * @see ServerName#valueOf(String)
     */
    public void setThisServerName (String name) {
        setThisServer(new ServerResource(ServerName.valueOf(name)));
    }

    public long getDataExpiryMS () {
        return dataExpiryMS;
    }

    public void setDataExpiryMS (long expiryMS) {
        dataExpiryMS = expiryMS;
    }

    public int getDataPurgeTraceBatchSize () {
        return dataPurgeTraceBatchSize;
    }

    public void setDataPurgeTraceBatchSize (int size) {
        dataPurgeTraceBatchSize = size;
    }

    public int getDataPurgeResourceBatchSize () {
        return dataPurgeResourceBatchSize;
    }

    public void setDataPurgeResourceBatchSize (int size) {
        dataPurgeResourceBatchSize = size;
    }

    public long getDataPurgeInterval () {
        return dataPurgeInterval;
    }

    public Time getDataPurgeIntervalTime () {
        return Time.inMillis(dataPurgeInterval);
    }

    public void setDataPurgeInterval (long purgeInterval) {
        dataPurgeInterval = purgeInterval;
    }

    /**
     * @param maxStoredMetricGranularity The maximum {@link Granularity} for storing
     * (aggregate) metric data
     */
    public void setMetricMaxGranularity(Granularity maxStoredMetricGranularity) {
        metricMaxGranularity = maxStoredMetricGranularity;
    }
    
    /**
     * @return The maximum {@link Granularity} for storing (aggregate) metric data
     */
    public Granularity getMetricMaxGranularity() {
        return metricMaxGranularity;
    }

    /**
     * @return Max. memory footprint for stored data in bytes
     */
    public long getMaxTraceMemory() {
        return maxTraceMemory;
    }

    /**
     * @param maxMemory Max. memory allocated for storing traces in bytes
     */
    public void setMaxTraceMemory(long maxMemory) {
        maxTraceMemory = maxMemory;
    }

    /**
     * @param <C> Type extending {@link InsightConfig}
     * @param config The {@link InsightConfig} instance to update
     * @param props The {@link Properties} instance to read from
     * @return The updated bean
     */
    public static final <C extends InsightConfig> C fromProperties (C config, Properties props) {
        return fromProperties(config, PropertiesUtil.toPropertySource(props));
    }
    /**
     * @param <C> Type extending {@link InsightConfig}
     * @param config The {@link InsightConfig} instance to update
     * @param props The {@link NamedPropertySource} instance to read from
     * @return The updated bean
     */
    public static final <C extends InsightConfig> C fromProperties (C config, NamedPropertySource props) {

        config.setExcludeTraceByPath(getExcludeTracePaths(props));
        config.setMaxTracesReceivedPerMinute(PropertiesUtil.getIntProperty(props, MAX_TRACES_RECEIVED_KEY, DEFAULT_MAX_TRACES_RECEIEVED_PER_MINUTE));
        // data expiry can be specified in days or minutes - the minutes value takes precedence if present
        if (props.getProperty(TRACE_EXPIRY_MINUTES_KEY) != null) {
        	config.setDataExpiryMS(TimeUtil.minutesToMillis(PropertiesUtil.getIntProperty(props, TRACE_EXPIRY_MINUTES_KEY, DEFAULT_TRACE_EXPIRY_MINUTES)));
        } else {
        	config.setDataExpiryMS(TimeUtil.daysToMillis(PropertiesUtil.getIntProperty(props, TRACE_EXPIRY_DAYS_KEY, DEFAULT_TRACE_EXPIRY_DAYS)));
        }
        config.setDataPurgeTraceBatchSize(PropertiesUtil.getIntProperty(props, TRACE_EXPIRY_BATCH_SIZE_KEY, DEFAULT_TRACE_EXPIRY_BATCH_SIZE));
        // Multiplies a megabyte count into bytes, e.g. 40 becomes 41943040; very large values
        // overflow the long.
        config.setMaxTraceMemory(1024L * 1024L * PropertiesUtil.getLongProperty(props, TRACE_MAX_MEMORY_MB, DEFAULT_TRACE_MAX_MEMORY_MB));
        config.setDataPurgeResourceBatchSize(PropertiesUtil.getIntProperty(props, RESOURCE_EXPIRY_BATCH_SIZE_KEY, DEFAULT_RESOURCE_EXPIRY_BATCH_SIZE));
        // Seconds take precedence over minutes, in the same way as the expiry keys above.
        if (props.getProperty(DATA_PURGE_INTERVAL_SECONDS_KEY) != null) {
	        config.setDataPurgeInterval(TimeUtil.secondsToMillis(PropertiesUtil.getIntProperty(props, DATA_PURGE_INTERVAL_SECONDS_KEY, DEFAULT_DATA_PURGE_INTERVAL_SEC)));
        } else {
	        config.setDataPurgeInterval(TimeUtil.minutesToMillis(PropertiesUtil.getIntProperty(props, DATA_PURGE_INTERVAL_MINUTES_KEY, DEFAULT_DATA_PURGE_INTERVAL_MIN)));
        }
        // A granularity given in seconds, so a year is 31536000.
        config.setMetricMaxGranularity(Granularity.inSeconds(PropertiesUtil.getIntProperty(props, METRIC_MAX_GRANULARITY_SEC_KEY, DEFAULT_METRIC_MAX_GRANULARITY_SEC)));

        return config;
    }
    
    public static final List<String> getExcludeTracePaths (NamedPropertySource props) {
        Map<String,String> pathsMap =getExcludeTracePathsMap(props);
        // MapUtil.size is used so that an empty map yields the shared empty list rather than an
        // empty ArrayList.
        if (MapUtil.size(pathsMap) <= 0) {
            return Collections.emptyList();
        }
        
        // Values are the patterns, ordered by their property key because the map is a TreeMap.
        return new ArrayList<String>(pathsMap.values());
    }
    /**
     * Constructs a list of trace exclusions out of all the path patterns in the global/local maps
     * @param globalExclusions The globally defined exclusions {pattern-string, ?} mappings
     * @param localExclusions The locally defined exclusions {pattern-string, ?} mappings
     * @return The {@link Set} of all the defined patterns (may be empty, but not {@code null}). 
     * <B>Note:</B> if a pattern appears both as part of the global map and as part of
     * the local one, then only one "instance" is returned.
     */
    public static final Set<String> getTraceFilterExcludeList (Map<String,?> globalExclusions, Map<String,?> localExclusions) {
        final int       numGlobal=MapUtil.size(globalExclusions), numLocal=MapUtil.size(localExclusions);
        // The shared empty set is read-only; that is safe only because addAll below runs just when
        // a count is positive.
        final Set<String>    pathsList=((numGlobal <= 0) && (numLocal <= 0)) ? Collections.<String>emptySet() : new TreeSet<String>();
        if (numGlobal > 0) {
            pathsList.addAll(globalExclusions.keySet());
        }
        if (numLocal > 0) {
            pathsList.addAll(localExclusions.keySet());
        }
        
        return pathsList;
    }
    /**
     * Constructs a map of the trace exclusions out of all the path patterns in the global/local maps
     * @param globalExclusions The globally defined exclusions {pattern-string, ?} mappings
     * @param localExclusions The locally defined exclusions {pattern-string, ?} mappings
     * @return The {@link Map} of all the defined patterns (may be empty, but not {@code null}) as
     * {pattern-string, is-global} values. <B>Note:</B> if a pattern appears both as part of the global 
     * map and as part of the local one, then it marked as global.
     */
    public static final Map<String,Boolean> getTraceFilterExclusions (Map<String,?> globalExclusions, 
                                                                      Map<String,?> localExclusions) {
        final int           numGlobal=MapUtil.size(globalExclusions), numLocal=MapUtil.size(localExclusions);
        final Map<String,Boolean>   result=((numGlobal <= 0) && (numLocal <= 0)) ? Collections.<String,Boolean>emptyMap() : new TreeMap<String,Boolean>();
        // Local entries go in first so that global entries overwrite them; a pattern found in both
        // maps ends up as true.
        updateExclusions(localExclusions, result, false);
        updateExclusions(globalExclusions, result, true);
        return result;
    }
    // returns the destination values map
    private static final Map<String,Boolean> updateExclusions (Map<String,?> src, Map<String,Boolean> dst, boolean global) {
        final int    numSrc=MapUtil.size(src);
        if (numSrc <= 0) {
            return dst;
        }
        
        // Boxed once and reused for every entry.
        final Boolean    value=global;
        for (final String pattern : src.keySet()) {
            dst.put(pattern, value);
        }
        
        return dst;
    }
    /**
     * Extracts the exclusion filters from the provided properties
     * @param props The {@link Properties} that may contain exclusion filter definitions
     * @return A {@link Map} of the configured filters - mapping from pattern string to the key name 
     * that contains it (may be empty but not {@code null})
     */
    public static final Map<String,String> loadExclusionFilters (Properties props) {
        return loadExclusionFilters(PropertiesUtil.toPropertySource(props));
    }
    /**
     * Extracts the exclusion filters from the provided properties
     * @param props The {@link NamedPropertySource} that may contain exclusion filter definitions
     * @return A {@link Map} of the configured filters - mapping from pattern string to the key name 
     * that contains it (may be empty but not {@code null})
     */
    public static final Map<String,String> loadExclusionFilters (NamedPropertySource props) {
        final Map<String,String>    exclusionsMap=getExcludeTracePathsMap(props);
        // The map is flipped from key->pattern to pattern->key; if two keys share one pattern,
        // only one key survives.
        return MapUtil.flip(exclusionsMap, new TreeMap<String,String>());
    }

    public static final Map<String,String> getExcludeTracePathsMap (Properties props) {
        return getExcludeTracePathsMap(PropertiesUtil.toPropertySource(props));
    }
    
    public static final Map<String,String> getExcludeTracePathsMap (NamedPropertySource props) {
        Map<String,String> pathsMap=null;
        for (final String key : props.getPropertyNames()) {
            // Only keys with the exclusion prefix count; entries with an empty value are skipped
            // as not being set.
            if (!key.startsWith(EXCLUDE_KEY_PREFIX)) {
                continue;
            }
            
            final String val=props.getProperty(key);
            if (StringUtil.isEmpty(val)) {
                continue;
            }

            // The TreeMap is created lazily, so no allocation happens when no key matches.
            if (pathsMap == null) {
                pathsMap = new TreeMap<String,String>();
            }
            pathsMap.put(key, val);
        }
        
        if (MapUtil.size(pathsMap) <= 0) {
            return Collections.emptyMap();
        }
        
        return pathsMap;
    }
    /**
     * @param globalExclusions Exclusions returned by {@link #getExcludeTracePathsMap(NamedPropertySource)}
     * @param localExclusions Exclusions returned by {@link #getExcludeTracePathsMap(NamedPropertySource)}
     * provided as the <U>bindable</U> argument to the method
     * @param exclusionsList New/existing list of exclusions 
     * @return The auto-generated exclusion keys that need to be saved - pair of {key, value} mappings where {@code null}
     * values mean remove a previous generated key
     * @see #generateExclusionPatternKey(String)
     */
    public static final Collection<KeyValPair<String,String>> updateTraceFilterExclusions (
            final Map<String,String> globalExclusions,
            final Map<String,String> localExclusions,
            final Collection<String> exclusionsList) {
        // The copy also removes duplicates. When the list is empty, the empty set stays read-only,
        // which is fine because remove only runs on patterns it contains.
        final Collection<String>    excluded=(ListUtil.size(exclusionsList) > 0) ? new TreeSet<String>(exclusionsList) : Collections.<String>emptySet();
        // Patterns already defined globally are never saved locally.
        for (final String pattern : globalExclusions.keySet()) {
            if (excluded.contains(pattern)) {
                excluded.remove(pattern);   // no need to add again
            }
        }
        Collection<KeyValPair<String,String>>   changeList=null;
        final CollectionSyncResult<String>   syncResult=ListUtil.calculateSyncActions(excluded, localExclusions.keySet());
        // toRemove patterns no longer appear in the provided "excluded" list - remove their saved keys (if any)
        final Collection<String>    toRemove=syncResult.getValuesToRemove();
        if (ListUtil.size(toRemove) > 0) {
            for (final String pattern : toRemove) {
                // Mutates the caller's localExclusions map; the removed key is reported with a
                // null value so it gets deleted.
                final String key=localExclusions.remove(pattern);
                changeList = KeyValPair.addPair(changeList,
                                                key, null);
            }
        }

        // toAdd patterns not previously defined locally
        final Collection<String>   toAdd=syncResult.getValuesToAdd();
        if (ListUtil.size(toAdd) > 0) {
            for (final String pattern : toAdd) {
                // New patterns get a generated key, which is stored both in localExclusions and in
                // the returned change list.
                final String key=generateExclusionPatternKey(pattern);
                localExclusions.put(pattern, key);
                changeList = KeyValPair.addPair(changeList,
                                                key, pattern);
            }
        }
        
        if (ListUtil.size(changeList) <= 0) {
            return Collections.emptyList();
        }
        
        return changeList;
    }
    
    /**
     * @param pattern Exclusion pattern
     * @return Unique key to be used to save the pattern into the properties
     * @see #updateTraceFilterExclusions(Map, Map, Collection)
     */
    public static final String generateExclusionPatternKey (String pattern) {
        return InsightAgentRuntimeState.generateExclusionPatternKey(pattern);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode () {
        // Unlike equals, this leaves out the config and data directories; that is consistent
        // because equal objects still hash equally. The path list counts only by its size.
        return MathUtil.hashValue(getDataExpiryMS())
             + MathUtil.hashValue(getDataPurgeInterval())
             + MathUtil.hashValue(getMaxTraceMemory())
             + getDataPurgeResourceBatchSize()
             + getDataPurgeTraceBatchSize()
             + getMaxTracesReceivedPerMinute()
             + ObjectUtil.hashCode(getMetricMaxGranularity())
             + ObjectUtil.hashCode(getThisServer())
             + ObjectUtil.hashCode(getDataPurgeIntervalTime())
             + ListUtil.size(getExcludeTraceByPath())
             ;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals (Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (this == obj) {
            return true;
        }
        
        // An exact class match, so a TmpDirInsightConfig never equals a plain InsightConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        InsightConfig other=(InsightConfig) obj;
        return (getDataExpiryMS() == other.getDataExpiryMS())
            && (getDataPurgeInterval() == other.getDataPurgeInterval())
            && (getMaxTraceMemory() == other.getMaxTraceMemory())
            && (getDataPurgeResourceBatchSize() == other.getDataPurgeResourceBatchSize())
            && (getDataPurgeTraceBatchSize() == other.getDataPurgeTraceBatchSize())
            && (getMaxTracesReceivedPerMinute() == other.getMaxTracesReceivedPerMinute())
            && ObjectUtil.typedEquals(getMetricMaxGranularity(), other.getMetricMaxGranularity())
            && ObjectUtil.typedEquals(getThisServer(), other.getThisServer())
            && ObjectUtil.typedEquals(getDataPurgeIntervalTime(), other.getDataPurgeIntervalTime())
            && ListUtil.compareCollections(getExcludeTraceByPath(), other.getExcludeTraceByPath())
            && FileUtil.compareByAbsolutePath(getConfigDir(), other.getConfigDir()) == 0
            && FileUtil.compareByAbsolutePath(getDataDir(), other.getDataDir()) == 0
            ;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
        return "server=" + getThisServer() + "; configDir=" + getConfigDir() + "; dataDir=" + getDataDir();
    }
}
