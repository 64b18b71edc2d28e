/*
 * Keeps the regular expression as its source string and compiles it on first use, so a matcher can
 * be serialized and compared by that string alone.
 */
package com.velrerix.insight.intercept.resource;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Matches resource keys by name against a regular expression.
 */
public class ResourceKeyMatcher implements Serializable {
    private static final long serialVersionUID = 4290196101066393418L;
    private final String pattern;
    /**
     * Transient, so a deserialized matcher starts without it and compiles again on its first
     * match.
     */
    private transient Pattern regex;

    private ResourceKeyMatcher() {
        this.pattern = null;
    }

    private ResourceKeyMatcher(String pattern) {
        this.pattern = pattern;
    }

    public static ResourceKeyMatcher forName(String pattern) {
        return new ResourceKeyMatcher(pattern);
    }

    public String getPattern() {
        return pattern;
    }

    public boolean matches(ResourceKey key) {
        if (regex == null) {
            regex = Pattern.compile(pattern);
        }
        // matches() needs the whole name to fit, e.g. "shop.*" accepts "shop-host1" but "host"
        // does not.
        return regex.matcher(key.getName()).matches();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ResourceKeyMatcher) && pattern.equals(((ResourceKeyMatcher) o).pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }
}
