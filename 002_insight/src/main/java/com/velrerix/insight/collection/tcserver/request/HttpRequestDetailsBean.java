/*
 * Snapshot of an incoming Tomcat request for an Insight trace. The constructor copies the method,
 * URI, query, locale, client address, session id, principal name and context path, then collects
 * every header value, every parameter value and the servlet name. The header and parameter lists
 * are exposed only through unmodifiable views, and the parameters are sorted on each call. The
 * request must already be mapped to a servlet, since the servlet name comes from the mapping data.
 */
package com.velrerix.insight.collection.tcserver.request;

import com.velrerix.insight.intercept.operation.web.Header;
import com.velrerix.insight.intercept.operation.web.HttpRequestDetails;
import com.velrerix.insight.intercept.operation.web.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;

public class HttpRequestDetailsBean implements HttpRequestDetails {
    private static final long serialVersionUID = -8014736797845226163L;

    public HttpRequestDetailsBean(Request req) {
        this.method = req.getMethod();
        this.protocol = req.getProtocol();
        this.uri = req.getRequestURI();
        this.queryStr = req.getQueryString();
        // Per the servlet API, getLocale falls back to the server's default locale when the client
        // sends no Accept-Language header.
        this.locale = req.getLocale().toString();
        this.remoteAddr = req.getRemoteAddr();
        this.sessionId = req.getRequestedSessionId();
        // Only the principal's name is stored, or null for an unauthenticated request.
        this.userPrincipal = (req.getUserPrincipal() != null) ? req.getUserPrincipal().getName() : null;
        this.contextPath = req.getContextPath();
        setRequestHeaders(req);
        setQueryParams(req);
        setServletName(req);
    }

    private void setServletName(Request req) {
        // The wrapper comes from the mapping Tomcat made for this request.
        final Wrapper wrapper = (Wrapper)req.getMappingData().wrapper;
        final Servlet servlet = wrapper.getServlet();
        // A wrapper whose servlet is not loaded yields the name "Unknown".
        if (servlet != null) {
            final ServletConfig config = wrapper.getServlet().getServletConfig();
            this.servletName = config.getServletName();
        } else {
            this.servletName = "Unknown";
        }
    }

    private void setRequestHeaders(Request req) {
        final Enumeration<String> nameEnum = req.getHeaderNames();
        // When the header names are null, the header list stays empty.
        if (nameEnum == null) {
            return;
        }
        while (nameEnum.hasMoreElements()) {
            String name = nameEnum.nextElement();
            Enumeration<String> headerEnum = req.getHeaders(name);
            // A header sent several times gives one Header per value, so two Accept lines give two
            // entries with the same name.
            while (headerEnum.hasMoreElements()) {
                String header = headerEnum.nextElement();
                this.headers.add(new Header(name, header));
            }
        }
    }



    private void setQueryParams(Request req) {
        // Per the servlet API this map merges query-string and posted form parameters, so the list
        // may hold more than the query string shows.
        final Map<String, String[]> m = req.getParameterMap();
        for (Map.Entry<String, String[]> e : m.entrySet()) {
            final String paramName = e.getKey();
            final String[] paramVals = e.getValue();
            // Each value of a repeated parameter becomes its own Parameter, so "?id=1&id=2" gives
            // two entries named id.
            for (int i = 0; i < paramVals.length; i++) {
                this.parameters.add(new Parameter(paramName, paramVals[i]));
            }
        }
    }

    public String getServletName() {
        return this.servletName;
    }

    public List<Header> getHeaders() {
        return Collections.unmodifiableList(this.headers);
    }

    public String getMethod() {
        return this.method;
    }

    public String getUri() {
        return this.uri;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getQueryString() {
        return this.queryStr;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getRemoteAddr() {
        return this.remoteAddr;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getUserPrincipal() {
        return this.userPrincipal;
    }

    public List<Parameter> getQueryParams() {
        // A copy is sorted so the stored order stays as collected; the sort relies on Parameter's
        // natural ordering.
        final List<Parameter> res = new ArrayList<Parameter>(this.parameters);
        Collections.sort(res);
        return Collections.unmodifiableList(res);
    }

    public String getContextPath() {
        return this.contextPath;
    }

    private final List<Header> headers = new ArrayList<Header>();


    private final List<Parameter> parameters = new ArrayList<Parameter>();
    private final String method;
    private final String uri;
    private final String protocol;
    private final String queryStr;
    private final String locale;
    private final String remoteAddr;
    private final String sessionId;
    private final String userPrincipal;
    private final String contextPath;
    /**
     * Not final because it is assigned in a helper called from the constructor.
     */
    private String servletName;
}
