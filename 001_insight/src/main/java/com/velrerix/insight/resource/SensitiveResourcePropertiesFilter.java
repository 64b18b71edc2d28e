/*
 * Strips configured properties from ResourceProperties objects or raw property maps, first by
 * exact name and then by whole-name regex. Construction subscribes the instance to a
 * CollectionSettingsRegistry and registers two global settings with empty defaults. Each later
 * incrementalUpdate parses the setting text and swaps in a new unmodifiable names or patterns
 * collection. Both transform methods apply the name filter first and then run the pattern filter
 * on its output. The ResourceProperties path never changes its input: it returns the same object
 * when nothing matches, or otherwise a copy with the matching entries removed.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.CollectionSettingsUpdateListener;
import com.velrerix.insight.resource.ResourceProperties.PropertyValue;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensitiveResourcePropertiesFilter
            extends AbstractResourcePropertiesFilter
            implements CollectionSettingsUpdateListener {
    public static final CollectionSettingName
        // the value is a comma separated list of EXACT names of properties to remove
        EXCLUDED_PROPS_SETTING=new CollectionSettingName("excluded.resource.properties.list", "global", "Comma separated list of resource properties names"),
        // the value is a comma separated list of resource properties regex patterns to remove
        EXCLUDED_PATTERNS_SETTING=new CollectionSettingName("excluded.resource.patterns.list", "global", "Comma separated list of resource properties regex patterns");

    /**
     * The shared instance, and with it its registry subscription, is built only on the first
     * getInstance call.
     */
    private static class LazyFieldHolder {
        static final SensitiveResourcePropertiesFilter    instance=new SensitiveResourcePropertiesFilter();
    }

    /**
     * Both start empty, so nothing is removed before the first matching setting update arrives.
     * They are replaced as a whole and never changed in place.
     */
    private Collection<String>        names=Collections.emptyList();
    private Collection<Pattern>        patterns=Collections.emptyList();
    
    SensitiveResourcePropertiesFilter () {
        this(CollectionSettingsRegistry.getInstance());
    }
    
    SensitiveResourcePropertiesFilter (CollectionSettingsRegistry registry) {
        registry.addListener(this);
        registry.register(EXCLUDED_PROPS_SETTING, "");
        registry.register(EXCLUDED_PATTERNS_SETTING, "");
    }

    public static final SensitiveResourcePropertiesFilter getInstance() {
        return LazyFieldHolder.instance;
    }

    public Collection<String> getFilteredPropertiesNames () {
        return names;
    }

    public Collection<Pattern> getFilteredPropertiesPatterns () {
        return patterns;
    }

    /* 
     * @see com.velrerix.insight.intercept.plugin.CollectionSettingsUpdateListener#incrementalUpdate(com.velrerix.insight.intercept.plugin.CollectionSettingName, java.io.Serializable)
     */
    @Override
    public void incrementalUpdate(CollectionSettingName name,
            Serializable value) {
        // Updates for any other setting name are ignored. If a pattern fails to compile,
        // Pattern.compile throws before the assignment, and the previous patterns stay.
        if (EXCLUDED_PROPS_SETTING.equals(name)) {
            names=Collections.unmodifiableCollection(getFilteredPropertiesNames(StringUtil.safeToString(value)));
        } else if (EXCLUDED_PATTERNS_SETTING.equals(name)) {
            patterns=Collections.unmodifiableCollection(getFilteredPropertiesPatterns(StringUtil.safeToString(value)));
        }
    }

    /*
     * @see com.velrerix.insight.util.transform.EntityTransformer#transform(java.lang.Object)
     */
    @Override
    public ResourceProperties transform (ResourceProperties props) {
        ResourceProperties    namesFilter=filterByNamedProperty(props, getFilteredPropertiesNames());
        ResourceProperties    patternsFilter=filterByPropertyPattern(namesFilter, getFilteredPropertiesPatterns());
        return patternsFilter;
    }

    /*
     * @see com.velrerix.insight.resource.ResourcePropertiesFilter#transform(java.util.Map)
     */
    @Override
    public Map<String,PropertyValue> transform (Map<String,PropertyValue> props) {
        // The map form hands the work to MapUtil, keeping the same order of name filtering and
        // then pattern filtering.
        Map<String,PropertyValue> namesFilter=MapUtil.filterByNamedProperty(props, getFilteredPropertiesNames());
        Map<String,PropertyValue> patternsFilter=MapUtil.filterByPropertyPattern(namesFilter, getFilteredPropertiesPatterns());
        return patternsFilter;
    }

    /**
     * Copies lazily: the copy is made only when a listed name is actually present, so an input
     * holding none of them comes back as the same object. Example: names [x, x, y] with only x
     * present give a copy without x, and the repeated x and the missing y are skipped.
     */
    public static final ResourceProperties filterByNamedProperty (ResourceProperties props, Collection<String> names) {
        if ((props == null) || (ListUtil.size(names) <= 0)) {
            return props;
        }

        ResourceProperties result=null;
        for (String propName : names) {
            // check the copy once made, so a repeated name is not removed twice
            if (((result == null) ? props : result).getProperty(propName) == null) {
                continue;
            }
            
            if (result == null) {
                result = new ResourceProperties(props);
            }

            result.removeProperty(propName);
        }

        if (result == null) {
            return props;
        } else {
            return result;
        }
    }

    public static final ResourceProperties filterByPropertyPattern (ResourceProperties props, Collection<Pattern> patterns) {
        if ((props == null) || (ListUtil.size(patterns) <= 0)) {
            return props;
        }

        // Names come from a sorted snapshot of the input, so removing entries from the copy does
        // not disturb these loops.
        Collection<String> names=props.getPropertiesNames();
        if (ListUtil.size(names) <= 0) {
            return props;
        }

        ResourceProperties result=null;
        for (Pattern p : patterns) {
            for (String propName : names) {
                // matches() needs the whole name to match: the pattern db\..* removes db.password,
                // while the pattern pass removes nothing from it.
                Matcher m=p.matcher(propName);
                if (!m.matches()) {
                    continue;
                }

                // already removed by an earlier matching pattern
                if ((result != null) && (result.getProperty(propName) == null)) {
                    continue;
                }
                
                // As with the name filter, the copy is created only on the first real removal.
                // removeProperty cannot throw here, because the check above confirms the entry is
                // still in the copy.
                if (result == null) {
                    result = new ResourceProperties(props);
                }

                result.removeProperty(propName);
            }
        }

        if (result == null) {
            return props;
        } else {
            return result;
        }
    }

    /**
     * A null or empty setting gives an empty list; otherwise StringUtil.explode splits the text on
     * commas.
     */
    static Collection<String> getFilteredPropertiesNames (String namesList) {
        if (StringUtil.isEmpty(namesList)) {
            return Collections.emptyList();
        } else {
            return StringUtil.explode(namesList, ",", true, true);
        }
    }

    /**
     * Each comma-separated piece is compiled as its own regex, and an invalid piece makes
     * Pattern.compile throw PatternSyntaxException out of this method.
     */
    static Collection<Pattern> getFilteredPropertiesPatterns (String patternsList) {
        if (StringUtil.isEmpty(patternsList)) {
            return Collections.emptyList();
        }
        
        Collection<String>    result=StringUtil.explode(patternsList, ",", true, true);
        if (ListUtil.size(result) <= 0) {
            return Collections.emptyList();
        }

        Collection<Pattern> patterns=new ArrayList<Pattern>(result.size());
        for (String p : result) {
            patterns.add(Pattern.compile(p));
        }

        return patterns;
    }
}
