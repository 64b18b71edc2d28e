package com.velrerix.insight.agent.dispatch.encode;

import java.util.Collection;
import java.util.List;

/**
 * Read-only view of the headers that were written during encoding and are handed to a decoder.
 */
public interface EncodeHeadersAccessor {
    /**
     * @return An {@link Collection} of all available header names - may
     * be {@code null} if no headers
     */
    Collection<String> getHeadersNames();
    /**
     * @param name The requested header name
     * @return The list of associated values - one or more. {@code null}/empty if
     * no such header name exists.
     */
    List<String> getHeaderValues(String name);
    /**
     * @param name The requested header name
     * @return The first associated value (if any)
     * @see #getHeaderValues(String)
     */
    String getHeaderValue(String name);
}
