package com.velrerix.insight.intercept.resource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Matches resource keys by name against a pattern in which "*" stands for any run of characters.
 */
public class ResourceKeyMatcher implements Serializable {
    private static final long serialVersionUID = 4290196101066393418L;
    private final String pattern;
    private final Pattern regex;

    private ResourceKeyMatcher(String pattern) {
        this.pattern = pattern;
        this.regex = Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    public static ResourceKeyMatcher forName(String pattern) {
        return new ResourceKeyMatcher(pattern);
    }

    public String getPattern() {
        return pattern;
    }

    public boolean matches(ResourceKey key) {
        return regex.matcher(key.getName()).matches();
    }
}
