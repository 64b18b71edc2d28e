/*
 * Holds the on/off switch, size limit, method filter and content-type filter that decide whether
 * an HTTP request or response body is collected, backed by settings in a
 * CollectionSettingsRegistry. The constructor derives four setting names from the subclass's Type,
 * reads or registers each one, then adds itself as a listener so incrementalUpdate can replace the
 * values later. Values live in atomics and in volatile unmodifiable sets, so collectBody and
 * getLimit read whole values while updates arrive. Invalid active or limit values are logged and
 * leave the previous value in place.
 */
package com.velrerix.insight.bootstrap.generic.body;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.CollectionSettingsUpdateListener;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHttpBodyCollectManager implements CollectionSettingsUpdateListener {
    public enum Type { request, response };
    public final static String COLLECT_BODY="collect-body";
    public final static String ACTIVE="active";
    public final static String LIMIT="limit";
    public final static String METHODS="methods";
    public final static String CONTENT_TYPES="content-types";
    /**
     * Common start of every setting name, for example "http-valve.request.collect-body" for the
     * request subclass; its active setting is then "http-valve.request.collect-body.active".
     */
    protected final String prefix;
    protected final CollectionSettingName activeCsName;
    protected final CollectionSettingName limitCsName;
    protected final CollectionSettingName methodsCsName;
    protected final CollectionSettingName contentTypesCsName;
    public final static boolean DEFAULT_ACTIVE=false;
    /**
     * Starting limit, also registered as a Long when the registry has no limit setting yet.
     */
    public final static int DEFAULT_BODY_LIMIT=1000;

    /**
     * Case-insensitive filter sets where an empty set means no filtering; they are replaced whole
     * rather than modified, so readers never see a partial update.
     */
    private volatile Set<String> methods;
    private volatile Set<String> contentTypes;

    private final AtomicBoolean active;
    private final AtomicInteger limit;
    private final CollectionSettingsRegistry registry;

    protected AbstractHttpBodyCollectManager() {
        this(CollectionSettingsRegistry.getInstance());
    }

    /** constructor
     * @param registry registry to read initial settings from
     */
    protected AbstractHttpBodyCollectManager(final CollectionSettingsRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("No registry provided");
        }

        // getType() is called during construction, so subclass implementations must not depend on
        // their own instance fields, which are not yet assigned at this point.
        prefix =  "http-valve." + getType().name() + "." + COLLECT_BODY;
        activeCsName = new CollectionSettingName(prefix + "." + ACTIVE, "plugins");
        limitCsName = new CollectionSettingName(prefix + "." + LIMIT, "plugins");
        methodsCsName = new CollectionSettingName(prefix + "." + METHODS, "plugins");
        contentTypesCsName = new CollectionSettingName(prefix + "." + CONTENT_TYPES, "plugins");

        this.registry = registry;
        this.active = new AtomicBoolean(DEFAULT_ACTIVE);
        this.limit = new AtomicInteger(DEFAULT_BODY_LIMIT);

        // Initial values are read before the listener is added, so the fields are filled before
        // any incremental update can reach this object.
        init();
        registry.addListener(this);
    }

    protected abstract Type getType();

    private void init() {
        initActive();
        initLimit();
        this.methods = initSet(methodsCsName);
        this.contentTypes = initSet(contentTypesCsName);
    }

    /**
     * A valid registered value becomes the active flag. An invalid one is logged, the registry is
     * overwritten with false and the field keeps its default. A missing one is registered as
     * false.
     */
    private void initActive() {
        Serializable registeredActive = registry.get(activeCsName);
        Serializable value = null;
        Boolean defaultValue = DEFAULT_ACTIVE;
        if (registeredActive != null) {
            value = updateActive(registeredActive, defaultValue, "initActive");
            if (value == null) {
                registry.set(activeCsName, defaultValue);
            }
        } else {
            registry.register(activeCsName, defaultValue);
        }
    }

    /**
     * Same pattern as initActive for the limit, with 1000 as the fallback written to the registry.
     */
    private void initLimit() {
        Serializable registeredLimit = registry.get(this.limitCsName);
        Serializable value = null;
        Long defaultValue = Long.valueOf(DEFAULT_BODY_LIMIT);
        if (registeredLimit != null) {
            value = updateLimit(registeredLimit, defaultValue, "initLimit");
            if (value == null) {
                registry.set(this.limitCsName, defaultValue);
            }
        } else {
            registry.register(this.limitCsName, defaultValue);
        }
    }

    /**
     * Same pattern for a comma-separated set: an invalid or missing value becomes an empty string
     * in the registry and an empty set here.
     */
    private Set<String> initSet(CollectionSettingName name) {
        Serializable registeredValue = registry.get(name);
        Set<String> set = null;
        if (registeredValue != null) {
            set = updateSet(name, registeredValue, "", "initSet");
            if (set == null) {
                registry.set(name, "");
            }
        } else {
            registry.register(name, "");
        }

        return set == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(set);
    }

    /**
     * Called by the registry for each changed setting. Names outside this manager's prefix are
     * ignored, so the request and response managers share one registry without touching each
     * other's values.
     */
    public void incrementalUpdate(CollectionSettingName setting, Serializable value) {
        if ((setting == null) || (value == null)) {
            return;
        }

        String settingName = setting.getName();
        if (!settingName.startsWith(prefix)) {
            return;
        }

        // Matching is by suffix, so "http-valve.response.collect-body.limit" updates only the
        // limit. A null default is passed, so a warning for a bad value names no fallback and the
        // current active or limit value stays.
        if (settingName.endsWith(ACTIVE)) {
            updateActive(value, null, "incrementalUpdate");
        } else if (settingName.endsWith(LIMIT)) {
            updateLimit(value, null, "incrementalUpdate");
        } else if (settingName.endsWith(METHODS)) {
            // A value that fails to parse clears the filter, because null becomes the empty set,
            // which lets every method through.
            Set<String> set = updateSet(setting, value, null, "incrementalUpdate");
            methods = (set == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(set));
        } else if (settingName.endsWith(CONTENT_TYPES)) {
            Set<String> set = updateSet(setting, value, null, "incrementalUpdate");
            contentTypes = (set == null ? Collections.<String> emptySet() : Collections.unmodifiableSet(set));
        }
    }

    /**
     * Requests are filtered by both content type and HTTP method.
     */
    public boolean collectBody(HttpServletRequest servletRequest) {
        return collectBody(servletRequest.getContentType(), servletRequest.getMethod());
    }

    /**
     * Responses pass a null method, so only the active flag and the content-type filter apply.
     */
    public boolean collectBody(HttpServletResponse servletResponse) {
        return collectBody(servletResponse.getContentType(), null);
    }

    /**
     * Example: when active with contentTypes {application/json} and methods {POST},
     * ("application/json", "post") returns true because the sets ignore case, while ("text/html",
     * "POST") returns false at the content-type check.
     */
    public boolean collectBody(String contentType, String method) {
        if (!active.get()) {
            return false;
        }

        // An empty content type or method skips that filter and does not block collection. The
        // media type is matched without its parameters, e.g. "text/plain;charset=UTF-8" as "text/plain".
        if (!StringUtil.isEmpty(contentType) && !isSetContains(contentTypes, contentType.split(";")[0].trim())) {
            return false;
        }

        if (!StringUtil.isEmpty(method) && !isSetContains(methods, method)) {
            return false;
        }

        return true;
    }

    /**
     * Maximum number of bytes or chars a body wrapper may keep; AbstractBodyAspectSupport passes
     * it to each new BufferBodyWrapper.
     */
    public int getLimit() {
        return limit.get();
    }

    /**
     * A null or empty set accepts anything; a non-empty set rejects empty values and values it
     * does not contain, ignoring case.
     */
    private boolean isSetContains(Set<String> set, String value) {
        if (ListUtil.size(set) > 0) {
            if (StringUtil.isEmpty(value)) {
                return false;
            }

            if (!set.contains(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parses with the registry helper and changes the atomic only on success. A RuntimeException
     * from parsing is logged and signalled by a null return, which the init methods use to rewrite
     * the registry entry.
     */
    private Boolean updateActive(Serializable value, Serializable defaultValue, String method) {
        try {
            boolean activeBool = CollectionSettingsRegistry.getBooleanSettingValue(value);
            active.set(activeBool);
            return Boolean.valueOf(activeBool);
        } catch (RuntimeException e) {
            logInvalidValue(method, activeCsName, value, defaultValue);
            return null;
        }
    }

    /**
     * Integer counterpart of updateActive; the limit field changes only when parsing succeeds.
     */
    private Integer updateLimit(Serializable value, Serializable defaultValue, String method) {
        try {
           int limitInt = CollectionSettingsRegistry.getIntegerSettingValue(value);
           limit.set(limitInt);
           return Integer.valueOf(limitInt);
        } catch (RuntimeException e) {
           logInvalidValue(method, limitCsName, value, defaultValue);
           return null;
        }
    }

    /**
     * Splits on commas, trims and drops empty entries: " GET, post ,, " yields {GET, post}, and a
     * blank value yields an empty set.
     */
    private Set<String> updateSet(CollectionSettingName name, Serializable value, Serializable defaultValue, String method) {
        try {
            String setStr = String.valueOf(value);
            setStr = setStr.trim();
            Set<String> setToReturn = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            if (!StringUtil.isEmpty(setStr)) {
                String[] parts = setStr.split(",");
                for (String part : parts) {
                    if (part != null) {
                        part = part.trim();

                        if (!StringUtil.isEmpty(part)) {
                            setToReturn.add(part);
                        }
                    }
                }

                return setToReturn;
            }

            return setToReturn;
        } catch (RuntimeException e) {
            logInvalidValue(method, name, value, defaultValue);
            return null;
        }
    }

    /**
     * Builds one warning line naming the calling method, the setting and the rejected value,
     * adding the default only when one is given.
     */
    private void logInvalidValue(String method, CollectionSettingName name, Serializable value, Serializable defaultValue) {
        Logger log = Logger.getLogger(getClass().getName());
        StringBuilder msg = new StringBuilder();
        msg.append(method)
            .append("() - invalid value [")
            .append(value)
            .append("] for [")
            .append(name)
            .append("]");

        if (defaultValue != null) {
            msg.append(" using default value [")
                .append(defaultValue)
                .append("]");
        }

        log.warning(msg.toString());
    }
}
