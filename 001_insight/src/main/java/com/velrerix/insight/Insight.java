package com.velrerix.insight;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.AggregateNamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.system.SystemPropertiesSystemInformation;

/**
 * Insight's own settings: the system properties, then those of the configuration files.
 */
public class Insight extends AggregateNamedPropertySource {
    /**
     * {@code false} turns all collection off - on by default
     */
    public static final String ENABLED_PROP = "insight.enabled";
    /**
     * Comma separated names of the applications that are not traced, each either "host|app" or
     * just "app" (any host)
     */
    public static final String IGNORED_CONTEXTS_PROP = "insight.ignored.contexts";
    /**
     * The dashboard, which runs in the container it monitors
     */
    public static final String DEFAULT_IGNORED_CONTEXTS = "insight";

    private static final class LazyFieldHolder {
        private static final Insight INSTANCE = new Insight();
    }

    public static Insight getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private Insight() {
        super(SystemPropertiesSystemInformation.getInstance(), ConfigUtils.getInstance());
    }

    public boolean isInsightEnabled() {
        return PropertiesUtil.getBooleanProperty(this, ENABLED_PROP, true);
    }

    public boolean isContextIgnored(ApplicationName app) {
        // An unknown application is never ignored.
        if (app == null) {
            return false;
        }

        // appOnly is the part after the last '|': "web01|shop" gives "shop", and a name without
        // '|' gives itself.
        String name = app.getName(), appOnly = name.substring(name.lastIndexOf('|') + 1);
        for (String ignored : StringUtil.explode(getProperty(IGNORED_CONTEXTS_PROP, DEFAULT_IGNORED_CONTEXTS), ",", true, true)) {
            // An exact match on either form: "shop" ignores that application on every host,
            // "web01|shop" only on that host.
            if (ignored.equals(name) || ignored.equals(appOnly)) {
                return true;
            }
        }

        return false;
    }
}
