/*
 * Holds multi-valued headers keyed without regard to case, serving both as the writer (set and
 * add) and the reader (names and values) of encoding headers. Every write passes through
 * createIfEmpty, which rejects an empty name or value and allocates the value list on first use.
 */
package com.velrerix.insight.agent.dispatch.encode.impl;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MappedEncodeHeaders implements EncodeHeadersProvider, EncodeHeadersAccessor {
    /**
     * With CASE_INSENSITIVE_ORDER, "Content-Type" and "content-type" are one key, names come back
     * sorted, and the stored key keeps the casing of its first write.
     */
    private final Map<String,List<String>>  headersMap=new TreeMap<String,List<String>>(String.CASE_INSENSITIVE_ORDER);
    public MappedEncodeHeaders() {
        super();
    }

    public void clear() {
        if (!headersMap.isEmpty()) {
            headersMap.clear();
        }
    }

    @Override
    public void setHeader(String name, String value) {
        // Replaces any earlier values: a header holding [a, b] ends up as [c].
        final Collection<String>    list=createIfEmpty(name, value);
        if (!list.isEmpty()) {
            list.clear();
        }

        if (!list.add(value)) {
            throw new IllegalStateException("setHeader(" + name + ")[" + value + "] no change in list");
        }
    }

    @Override
    public void addHeader(String name, String value) {
        createIfEmpty(name, value).add(value);
    }

    public int size() {
        return headersMap.size();
    }

    @Override
    public Collection<String> getHeadersNames() {
        // Hands back the map's live key view rather than a copy.
        return headersMap.keySet();
    }

    @Override
    public String getHeaderValue(String name) {
        final List<String>  list=getHeaderValues(name);
        if ((list == null) || list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    @Override
    public List<String> getHeaderValues(String name) {
        if (StringUtil.isEmpty(name)) {
            throw new IllegalArgumentException("getHeaderValues(" + name + ") no name provided");
        }
        // Returns the internal list itself, or null when the name was never written.
        return headersMap.get(name);
    }
    /**
     * @param name Header name
     * @param value Header value
     * @return A non-{@code null} header list associated with the name - if none exits
     * then one is allocated, but <U>not</U> initialized.
     */
    List<String> createIfEmpty(String name, String value) {
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value)) {
            throw new IllegalArgumentException("createIfEmpty(" + name + ")[" + value + "] missing data");
        }
        List<String>    list=headersMap.get(name);
        if (list == null) {
            headersMap.put(name, list = new ArrayList<String>());
        }
        return list;
    }
    
}
