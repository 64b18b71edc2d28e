/*
 * Holds the trace end point analyzers in one shared instance: a fixed collection holding only the
 * default analyzer, and a set of user defined analyzers that callers add and remove while running.
 */
package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.endpoint.userdefined.UserDefinedEndPointAnalyzer;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The analyzers that locate the end points of traces: the {@link DefaultEndPointAnalyzer}
 * and the analyzers that users define through collection settings
 */
public class EndPointAnalyzersRegistry {
    private static final EndPointAnalyzersRegistry INSTANCE = new EndPointAnalyzersRegistry();

    public static EndPointAnalyzersRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * An immutable single-element list, so the default analyzer is always present and cannot be
     * removed through the collection the getter returns.
     */
    private final Collection<EndPointAnalyzer> analyzers = Collections.<EndPointAnalyzer>singletonList(new DefaultEndPointAnalyzer());
    /**
     * Copy-on-write so callers can iterate while others register or unregister;
     * UserDefinedEndPointAnalyzer has no equals of its own, so only the same instance counts as a
     * duplicate.
     */
    private final Set<UserDefinedEndPointAnalyzer> userDefined = new CopyOnWriteArraySet<UserDefinedEndPointAnalyzer>();

    EndPointAnalyzersRegistry() {
        super();
    }

    public Collection<EndPointAnalyzer> getEndPointAnalyzers() {
        return analyzers;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it change the registry.
     */
    public Set<UserDefinedEndPointAnalyzer> getUserDefinedEndPointAnalyzers() {
        return userDefined;
    }

    public void registerAnalyzer(UserDefinedEndPointAnalyzer analyzer) {
        userDefined.add(analyzer);
    }

    public boolean unregisterUserDefinedEndPointAnalyzer(UserDefinedEndPointAnalyzer analyzer) {
        return userDefined.remove(analyzer);
    }
}
