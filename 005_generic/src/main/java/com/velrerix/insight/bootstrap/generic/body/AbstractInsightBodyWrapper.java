/*
 * Turns buffered body data into a String for a request or a response, using the message's declared
 * character encoding. It falls back to UTF-8 when none is declared or the declared one is
 * unsupported.
 */
package com.velrerix.insight.bootstrap.generic.body;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractInsightBodyWrapper
                    implements RequestBodyWrapper, ResponseBodyWrapper {

    public static final String DEFAULT_ENCODING = "utf-8";

    @Override
    public final String getInsightContent(HttpServletResponse response) {
        String charset = response.getCharacterEncoding();
        return _getContent(charset);
    }

    @Override
    public final String getInsightContent(HttpServletRequest request) {
        String charset = request.getCharacterEncoding();
        return _getContent(charset);
    }

    /**
     * If the subclass rejects UTF-8 as well, null is returned instead of an exception.
     */
    private String _getContent(String charset) {
        try {
            return getStringContent(charset != null ? charset : DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            try {
                return getStringContent(DEFAULT_ENCODING);
            } catch (UnsupportedEncodingException e1) {
                return null;
            }
        }
    }

    protected abstract String getStringContent(String charset) throws UnsupportedEncodingException;
}
