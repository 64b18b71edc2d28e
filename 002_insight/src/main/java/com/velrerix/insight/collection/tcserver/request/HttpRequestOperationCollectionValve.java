/*
 * Tomcat valve that records each HTTP request passing through the pipeline as an Insight trace.
 * invoke enters a frame holding an HttpOperationBean on the shared FrameBuilder and runs the rest
 * of the pipeline. It then exits the frame, fills in the operation's label and its request and
 * response details, and dispatches a trace named after the application's context path. The details
 * are gathered only after the pipeline returns, so they show the final response status and
 * headers. When Insight is disabled the valve only forwards the request.
 */
package com.velrerix.insight.collection.tcserver.request;

import com.velrerix.insight.collection.tcserver.InsightStatus;
import com.velrerix.insight.collection.tcserver.TomcatDeployedApplications;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.DeployedApplications;
import com.velrerix.insight.intercept.operation.web.HttpOperationBean;
import com.velrerix.insight.intercept.operation.web.HttpResponseDetails;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.intercept.trace.TraceIdGenerator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.apache.catalina.Host;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class HttpRequestOperationCollectionValve extends ValveBase {

    public void invoke(Request request, Response response) throws IOException, ServletException {

        // The flag is read once per valve instance, so changing the property later has no effect.
        if (!this.insightEnabled) {
            this.getNext().invoke(request, response);
            return;
        }

        // Expose the DeployedApplications service as a request attribute
        DeployedApplications applications = new TomcatDeployedApplications((Host)getContainer().getParent());
        // The Host is the parent of this valve's container; a new service is built for each
        // request and stored under its interface's class name.
        request.setAttribute(DeployedApplications.class.getName(), applications);

        // Check for tracing cookies and add HTTP headers if required
        TraceId traceId = this.traceIdGenerator.generateNextId();
        // An id is generated for every traced request, but the response header carries it only
        // when the client sent the cookie that hasTraceIdCookie checks for.
        if (hasTraceIdCookie(request)) {
            response.addHeader("X-Insight-TraceID", traceId.toString());
        }

        final HttpOperationBean operation = new HttpOperationBean();
        this.frameBuilder.enter(operation);
        // If the pipeline throws, the frame entered above is exited before the exception
        // propagates.
        boolean pipelineCompleted = false;
        try {
            this.getNext().invoke(request, response);
            // Set only when the pipeline returns normally; when it throws, only the frame is
            // closed and no trace is built or dispatched.
            pipelineCompleted = true;
        } finally {
            if (!pipelineCompleted) {
                this.frameBuilder.exit();
            }
        }
        // From here on any Throwable is logged and swallowed, so an error while building or
        // dispatching the trace does not propagate to Tomcat.
        try {
            // Closes the frame entered before the pipeline ran and returns it, finished, for the
            // trace.
            final Frame webRequestFrame = this.frameBuilder.exit();
            final String opLabel = makeOperationLabel(request);
            operation.setLabel(opLabel);
            final HttpRequestDetailsBean reqDetails = new HttpRequestDetailsBean(request);
            operation.setRequestDetails(reqDetails);
            final HttpResponseDetails respDetails = new HttpResponseDetailsBean(response);
            operation.setResponseDetails(respDetails);

            // Example: "/shop" becomes "shop" and the root context "" becomes "ROOT".
            final String applicationName = normalizeContextPath(request.getContextPath());

            Trace webRequestTrace = Trace.newInstance(applicationName, traceId, webRequestFrame);

            this.interceptConfig.dispatchTrace(webRequestTrace);
        } catch (Throwable e) {
            HttpRequestOperationCollectionValve.log.log(Level.SEVERE, "Exception while logging trace to dispatcher", e);
        }
    }

    /**
     * Builds the label from the request method, URI and query string.
     */
    String makeOperationLabel(Request request) {
        // Example: GET on "/shop/items" with query "id=3" gives "GET /shop/items?id=3"; with no
        // query the "?" is left out.
        String queryString = request.getQueryString();
        queryString = (queryString == null) ? "" : ("?" + queryString);
        final StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod());
        sb.append(" ");
        sb.append(request.getRequestURI());
        sb.append(queryString);
        return sb.toString();
    }

    /**
     * If the contextPath is the standard root then
     * <code>ROOT</code> is returned as the name.
     *
     * @param contextPath the servlet's context path
     * @return the application name derived from the contextPath
     */
    String normalizeContextPath(String contextPath) {
        return contextPath.length() > 0 ? contextPath.substring(1) : "ROOT";
    }

    boolean hasTraceIdCookie(Request request) {
        for (Cookie cookie : getCookiesForRequest(request)) {
            // Only the cookie's name is compared; its value is ignored.
            if ("Insight.addTraceIdHeader".equals(cookie.getName())) {
                return true;
            }
        }
        return false;
    }

    Cookie[] getCookiesForRequest(Request request) {
        Cookie[] res = request.getCookies();
        // getCookies returns null when the request carries no cookies, and the empty array lets
        // the loop in hasTraceIdCookie run zero times instead.
        if (res == null) {
            res = EMPTY_COOKIE_ARRAY;
        }
        return res;
    }

    private static final Cookie[] EMPTY_COOKIE_ARRAY = new Cookie[0];
    private static final Logger log =
            Logger.getLogger(HttpRequestOperationCollectionValve.class.getName());

    /**
     * These fields are set when the valve is constructed, so the shared configuration, frame
     * builder and id generator are fetched once per valve.
     */
    InterceptConfiguration interceptConfig = InterceptConfiguration.getInstance();
    FrameBuilder frameBuilder = interceptConfig.getFrameBuilder();
    TraceIdGenerator traceIdGenerator = interceptConfig.getTraceIdGenerator();
    boolean insightEnabled = InsightStatus.isInsightEnabled();
}
