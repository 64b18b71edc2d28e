package com.velrerix.insight.bootstrap.generic.request;

import com.velrerix.insight.AbstractLoadingAspect;
import com.velrerix.insight.Insight;
import com.velrerix.insight.bootstrap.generic.body.AbstractHttpBodyCollectManager;
import com.velrerix.insight.bootstrap.generic.body.BodyHolder;
import com.velrerix.insight.bootstrap.util.GenericServerUtils;
import com.velrerix.insight.collection.OperationCollector;
import com.velrerix.insight.collection.strategies.CollectionAspectProperties;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.operation.OperationUtils;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.StringUtil;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;

/**
 * Fills the HTTP operation of a request from the request, the response and the container.
 */
public abstract class AbstractHttpRequestOperationSupport extends AbstractLoadingAspect implements CollectionAspectProperties {
    /**
     * Sent back only when canAddTraceIdResponseHeader() holds; its value is the trace id of the
     * request's trace.
     */
    public static final String TRACE_ID_HEADER = "X-Insight-TraceID";
    /**
     * Whether the operation also gets the request headers, parameters, session and user, and the
     * response headers
     */
    public static final CollectionSettingName COLLECT_EXTRA_INFO =
            new CollectionSettingName("http-valve.collect-extra-information", "plugins");

    protected final InterceptConfiguration interceptConfig = InterceptConfiguration.getInstance();
    protected final FrameBuilder frameBuilder = interceptConfig.getFrameBuilder();
    private final OperationCollector collector;

    protected AbstractHttpRequestOperationSupport(OperationCollector operationCollector) {
        collector = operationCollector;
        // Each instance registers the setting with true as its default, so extra information is
        // collected unless the setting is changed.
        CollectionSettingsRegistry.getInstance().register(COLLECT_EXTRA_INFO, Boolean.TRUE);
    }

    protected AbstractHttpRequestOperationSupport() {
        this(new OperationCollector());
    }

    public OperationCollector getCollector() {
        return collector;
    }

    protected Insight getInsightConfig() {
        return getInsightAgentPluginsHelper().getInsight();
    }

    protected boolean collectExtraInformation() {
        // The setting is read on every call, so a change applies from the next request on.
        return CollectionSettingsRegistry.getBooleanSettingValue(CollectionSettingsRegistry.getInstance().get(COLLECT_EXTRA_INFO));
    }

    /**
     * @return The container's view of the response, for the request being processed
     */
    protected abstract HttpResponseDetails createHttpResponseDetailsInstance();

    /**
     * @return The servlet the request is mapped to - {@code null} if none (yet)
     */
    protected abstract Servlet retrieveInvokedServlet(JoinPoint jp, HttpServletRequest request, HttpServletResponse response);

    /**
     * The trace id goes back in a response header in the developer edition, whose dashboard
     * runs in the traced server.
     */
    protected boolean canAddTraceIdResponseHeader() {
        return interceptConfig.isDevEdition();
    }

    protected void addTraceIdResponseHeader(HttpServletResponse response, TraceId traceId) {
        response.setHeader(TRACE_ID_HEADER, traceId.getId());
    }

    /**
     * @return The application whose loader runs the request
     */
    protected ApplicationName resolveApplicationName(HttpServletRequest request, HttpServletResponse response) {
        // Uses the calling thread's context loader, so it must run on the thread that processes
        // the request.
        return resolveApplicationName(request, response, Thread.currentThread().getContextClassLoader());
    }

    /**
     * @return The application of the loader - when the loader does not know it, the one of the
     * request's server name and context path: e.g. "localhost|shop" for "/shop", "localhost|ROOT"
     * for the root context
     */
    protected ApplicationName resolveApplicationName(HttpServletRequest request, HttpServletResponse response, ClassLoader loader) {
        ApplicationName name = GenericServerUtils.currentApplicationName(loader);
        // A name known to the loader wins over one built from the request's host and path.
        if (!ApplicationName.UNKOWN_APPLICATION.equals(name)) {
            return name;
        }
        String path = request.getContextPath();
        // The leading "/" is dropped: "/shop" gives "shop", "/a/b" gives "a/b"; an empty or null
        // path is the root context, "ROOT".
        return ApplicationName.valueOf(request.getServerName(), StringUtil.isEmpty(path) ? "ROOT" : path.substring(1));
    }

    /**
     * For example, GET /shop/cart with query "id=3" becomes "GET /shop/cart?id=3"
     */
    protected String makeOperationLabel(HttpServletRequest request) {
        String queryString = request.getQueryString();
        // getRequestURI() holds no query string, so it is appended here; a null query adds
        // nothing.
        return request.getMethod() + " " + request.getRequestURI() + ((queryString == null) ? "" : ("?" + queryString));
    }

    protected OperationMap fillInRequestDetails(OperationMap map, HttpServletRequest request, boolean collectExtra) {
        return fillInRequestDetails(map, request, collectExtra, false);
    }

    /**
     * @param parametersReadable Whether the extra information may include the request parameters.
     * Reading them parses a form body with the character encoding set so far, so it is done only
     * once the application ran or dispatches the request.
     */
    protected OperationMap fillInRequestDetails(OperationMap map, HttpServletRequest request, boolean collectExtra, boolean parametersReadable) {
        // Each put returns the map, so the chain fills one map; getContentLength() is -1 when the
        // length is unknown.
        map.put("uri", request.getRequestURI())
           .put("method", request.getMethod())
           .put("protocol", request.getProtocol())
           .put("queryString", request.getQueryString())
           .put("contextPath", request.getContextPath())
           .put("remoteAddr", request.getRemoteAddr())
           .put("remotePort", request.getRemotePort())
           .put("localAddr", request.getLocalAddr())
           .put("localPort", request.getLocalPort())
           .put("contentType", request.getContentType())
           .put("contentLength", request.getContentLength());
        if (collectExtra) {
            // No authenticated user gives a null principal, stored as a null "userPrincipal".
            Principal principal = request.getUserPrincipal();
            map.put("sessionId", request.getRequestedSessionId())
               .put("locale", request.getLocale())
               .put("userPrincipal", (principal == null) ? null : principal.getName());
            // The list is created even when there are no headers; a header sent several times
            // gives one pair per value.
            OperationList headers = map.createList("headers");
            for (String name : Collections.list(request.getHeaderNames())) {
                for (String value : Collections.list(request.getHeaders(name))) {
                    OperationUtils.addNameValuePair(headers, name, value);
                }
            }
            // Kept apart from the other extra information: reading parameters too early fixes the
            // form body's character encoding.
            if (parametersReadable) {
                fillInRequestParameters(map, request);
            }
        }
        return map;
    }

    private void fillInRequestParameters(OperationMap map, HttpServletRequest request) {
        OperationList params = map.createList("queryParams");
        // One pair per value, so "a=1&a=2" gives two pairs named "a"; the list is created even
        // when there are no parameters.
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            for (String value : e.getValue()) {
                OperationUtils.addNameValuePair(params, e.getKey(), value);
            }
        }
    }

    protected OperationMap fillInResponseDetails(OperationMap map, HttpServletResponse response, boolean collectExtra) {
        // A fresh details object per call; finally clears its response, even when a read throws.
        HttpResponseDetails details = createHttpResponseDetailsInstance();
        details.setResponseInstance(response);
        try {
            map.put("statusCode", details.getStatusCode())
               .put("reasonPhrase", details.getStatusMessage())
               .put("contentType", response.getContentType())
               .put("contentSize", details.getContentLength());
            if (collectExtra) {
                details.fillInResponseHeaders(map.createList("headers"));
            }
        } finally {
            details.clearResponseInstance();
        }
        return map;
    }

    /**
     * Puts the servlet's name in the request map, when the request is mapped to a servlet that is
     * loaded
     */
    protected void fillServletName(JoinPoint jp, OperationMap map, HttpServletRequest request, HttpServletResponse response) {
        Servlet servlet = retrieveInvokedServlet(jp, request, response);
        // A servlet with no config gives no name, the same as no servlet at all.
        ServletConfig config = (servlet == null) ? null : servlet.getServletConfig();
        if (config != null) {
            map.put("servletName", config.getServletName());
        }
    }

    /**
     * Called once the application ran: the operation gets the code location of the container
     * call that ran it; the request map gets the parameters when extra information is collected,
     * and the servlet's name if the servlet was loaded only while the request ran.
     */
    protected void fillJoinPointDetails(JoinPoint jp, Operation operation, OperationMap opRequest, OperationMap opResponse,
                                     HttpServletRequest request, HttpServletResponse response) {
        Signature sig = jp.getSignature();
        // The location is the container call the join point stands for, with its line in the
        // source.
        operation.sourceCodeLocation(new SourceCodeLocation(sig.getDeclaringTypeName(), sig.getName(), jp.getSourceLocation().getLine()));
        // The setting is read again here, so it may differ from the value used when the request
        // details were filled.
        if (collectExtraInformation()) {
            fillInRequestParameters(opRequest, request);
        }
        // A name put before the application ran is kept; only a servlet loaded during the request
        // is looked up here.
        if (opRequest.get("servletName") == null) {
            fillServletName(jp, opRequest, request, response);
        }
    }

    /**
     * Puts the recorded body, if any, in the request or response map of the operation, as "body"
     * with its full size as "bodyTotalBytes"
     */
    protected void fillBody(AbstractHttpBodyCollectManager.Type type, HttpServletRequest request, Operation operation) {
        fillBodyOf(type, request, operation);
    }

    protected void fillBody(AbstractHttpBodyCollectManager.Type type, HttpServletResponse response, Operation operation) {
        fillBodyOf(type, response, operation);
    }

    private void fillBodyOf(AbstractHttpBodyCollectManager.Type type, Object holder, Operation operation) {
        // A request or response that is no body holder counts as -1, so nothing is put.
        int totalBytes = (holder instanceof BodyHolder) ? ((BodyHolder) holder).getInsightTotalBytes() : -1;
        if (totalBytes >= 0) {
            // The operation must already hold a map under the type's name; "body" and
            // "bodyTotalBytes" go into that map.
            operation.get(type.name(), OperationMap.class)
                     .put("body", ((BodyHolder) holder).getInsightBodyContent())
                     .put("bodyTotalBytes", totalBytes);
        }
    }

    protected void resetBody(HttpServletRequest request) {
        resetBodyOf(request);
    }

    protected void resetBody(HttpServletResponse response) {
        resetBodyOf(response);
    }

    private void resetBodyOf(Object holder) {
        // Requests and responses that are no body holders are left as they are.
        if (holder instanceof BodyHolder) {
            ((BodyHolder) holder).insightReset();
        }
    }
}
