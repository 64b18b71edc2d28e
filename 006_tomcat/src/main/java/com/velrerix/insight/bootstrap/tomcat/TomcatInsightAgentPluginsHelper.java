/*
 * Tomcat plugin helper that registers a single instance of itself from its static initializer;
 * getInstance casts whatever is registered. resolveServletContextParameters parses the web.xml and
 * the context file with fresh parser objects. A parse failure turns into a warning and an empty
 * map. It then merges the results with the context-file map first. Because of that order, a
 * context-file value for a name survives unless the web.xml entry for that name has its override
 * flag set.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.intercept.server.impl.tomcat.AbstractTomcatInsightAgentPluginsHelper;
import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.MapUtil;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.apache.catalina.deploy.ApplicationParameter;

public class TomcatInsightAgentPluginsHelper extends AbstractTomcatInsightAgentPluginsHelper {
    public static final TomcatInsightAgentPluginsHelper getInstance () {
        // Calling this static method triggers class initialization, so the static block below has
        // registered the instance before the lookup runs.
        return (TomcatInsightAgentPluginsHelper) getRegisteredInsightAgentPluginsHelper();
    }

    TomcatInsightAgentPluginsHelper () {
        super();
    }
    /*
     * @see com.velrerix.insight.intercept.server.impl.tomcat.AbstractTomcatInsightAgentPluginsHelper#resolveServletContextParameters(javax.servlet.ServletContext)
     */
    @Override
    public Map<String,ApplicationParameter> resolveServletContextParameters (ServletContext context) {
        final Map<String,ApplicationParameter> webXmlParams=extractServletContextParameters(context, new TomcatWebXmlParser());
        final Map<String,ApplicationParameter> contextParams=extractServletContextParameters(context, new TomcatContextXmlParser());
        if (log.isLoggable(Level.FINE)) {
            final String    path=context.getContextPath(), name=context.getServletContextName();
            final String    key=path + "[" + name + "]";

            log.fine("resolveServletContextParameters(" + key + ")[web] " + webXmlParams);
            log.fine("resolveServletContextParameters(" + key + ")[context] " + contextParams);
        }

        // Context parameters form the base map and web.xml parameters are merged on top, so the
        // web.xml entries only replace existing names when they allow override.
        return mergeServletContextParameters(contextParams, webXmlParams);
    }
    /**
     * @param maps The parameter maps to merge, in order
     * @return A map that contains all the merged parameters
     */
    @SuppressWarnings("unused")
    protected Map<String,ApplicationParameter> mergeServletContextParameters (Map<String,ApplicationParameter> ... maps) {
        // A null or empty varargs array yields an empty immutable map.
        if (ArrayUtil.length(maps) <= 0) {
            return Collections.emptyMap();
        }

        Map<String,ApplicationParameter>    sumMap=null;
        for (Map<String,ApplicationParameter> m : maps) {
            sumMap = mergeApplicationParameters(sumMap, m);
        }

        // sumMap stays null only when every supplied map was null or empty.
        return (sumMap == null) ? Collections.<String,ApplicationParameter>emptyMap() : sumMap;
    }

    protected Map<String,ApplicationParameter> mergeApplicationParameters (
            Map<String,ApplicationParameter> curParams, Map<String,ApplicationParameter> newParams) {
        // With one side empty, the other map is returned as is rather than copied. The caller may
        // therefore get back the very map a parser produced.
        if (MapUtil.size(newParams) <= 0) {
            return curParams;
        }

        if (MapUtil.size(curParams) <= 0) {
            return newParams;
        }

        final boolean   traceIt=log.isLoggable(Level.FINER);
        // Copying into a TreeMap leaves curParams untouched and orders the result by parameter
        // name.
        final Map<String,ApplicationParameter>  result=new TreeMap<String,ApplicationParameter>(curParams);
        for (final ApplicationParameter param : newParams.values()) {
            final String    name=param.getName();
            final ApplicationParameter  oldParam=result.get(name);
            // Example: the result already holds "mode" from the context file, and the web.xml
            // "mode" has getOverride() false. The web.xml entry is skipped and the context-file
            // value stays. With override true, it replaces the old one.
            if ((oldParam != null) && (!param.getOverride())) {
                continue;
            }

            // prevParam is null when the name was not present before, which the trace message then
            // shows.
            final ApplicationParameter  prevParam=result.put(name, param);
            if (traceIt) {
                log.finer("mergeApplicationParameters(" + name + ")" + " replace " + prevParam + " with " + param);
            }
        }

        return result;
    }

    protected Map<String,ApplicationParameter> extractServletContextParameters (
            ServletContext context, ServletParametersXmlParser xmlParser) {
        try {
            return xmlParser.readServletParams(context);
        } catch(Exception  e) {
            final String    path=context.getContextPath(), name=context.getServletContextName();
            final String    key=path + "[" + name + "]";
            log.warning("recoverContextParameters(" + key + ")"
                    + " failed (" + e.getClass().getSimpleName() + ")"
                    + " to read parameters: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    static {
        // Registration happens once, when this class is initialized.
        registerInsightAgentPluginsHelper(new TomcatInsightAgentPluginsHelper());
    }
}
