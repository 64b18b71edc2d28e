package com.velrerix.insight.agent.dispatch.encode;

/**
 * Write side of the encoding headers; encoders fill them in before or during encoding.
 */
public interface EncodeHeadersProvider {
    /**
     * Set/replace the values of the header with the specified name
     *
     * @param name The header name
     * @param value The header value
     */
    void setHeader(String name, String value);

    /**
     * Add a new value associated with the specified header name
     *
     * @param name Header name
     * @param value Header value
     * @see #setHeader(String, String)
     */
    void addHeader(String name, String value);
}
