/*
 * Records HTTP request processing and cross-application RequestDispatcher forwards and includes as
 * operations, using AspectJ around advice. aroundProcess labels an HTTP operation from the
 * request, sets trace hints and enters it into the collector, then runs the application and adds
 * response, join point and body details before exiting it. aroundDispatch records a dispatch
 * between two applications as a pair of operations. The dispatch-to operation goes into the
 * caller's thread frame builder and the dispatch-from operation into a fresh one, and the previous
 * builder is restored afterwards. Both advices run only while enabled() holds and the shared
 * CollectionStrategyRunner agrees to collect.
 */
package com.velrerix.insight.bootstrap.generic.request;

import com.velrerix.insight.Insight;
import com.velrerix.insight.bootstrap.generic.body.AbstractHttpBodyCollectManager;
import com.velrerix.insight.bootstrap.util.GenericServerUtils;
import com.velrerix.insight.collection.OperationCollector;
import com.velrerix.insight.collection.strategies.CollectionAspectProperties;
import com.velrerix.insight.collection.strategies.CollectionStrategyRunner;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.color.ColorManager;
import com.velrerix.insight.intercept.endpoint.EndPointPopulator;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.ThreadLocalFrameBuilder;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.intercept.trace.TraceSource;

import java.util.logging.Level;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

/**
 * Subclasses must give the process pointcut a real expression and override the dispatcher and
 * class loader hooks; with the defaults here, dispatch advice always proceeds without recording
 * anything.
 */
@Aspect
public abstract class AbstractHttpRequestOperationCollectionAspect extends AbstractHttpRequestOperationSupport implements CollectionAspectProperties {

    protected static final Insight insight = Insight.getInstance();

    /**
     * Read once at class initialization, so changing the enabled state later does not affect
     * advice in this aspect.
     */
    protected static final boolean insightEnabled = insight.isInsightEnabled();

    protected static final CollectionStrategyRunner runner = CollectionStrategyRunner.getInstance();

    /**
     * Anything other than a case-insensitive "true" in the system property turns off the SEVERE
     * logs for swallowed collection errors; an absent property leaves them on.
     */
    private static boolean enableLogging = Boolean.parseBoolean(System.getProperty("insight.bootstrap.enable.logging", "true"));

    protected AbstractHttpRequestOperationCollectionAspect(OperationCollector collector) {
        super(collector);
    }

    protected AbstractHttpRequestOperationCollectionAspect() {
    }

    /**
     * Subclasses define the pointcut matching request processing by the servlet container.
     */
    @Pointcut(value = "", argNames = "request,response")
    public abstract void process(HttpServletRequest request, HttpServletResponse response);

    /**
     * Matches forward and include on any RequestDispatcher subtype and binds their two arguments,
     * so aroundDispatch receives the request and response actually dispatched.
     */
    @Pointcut(value = "(execution(void javax.servlet.RequestDispatcher+.forward(javax.servlet.ServletRequest, javax.servlet.ServletResponse)) || execution(void javax.servlet.RequestDispatcher+.include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)))" + " && " + "(target(javax.servlet.RequestDispatcher+) && args(request, response))", argNames = "request,response")
    public void dispatch(ServletRequest request, ServletResponse response) {
    }

    /**
     * An if() pointcut is evaluated at each matched join point, but it returns the cached flag
     * rather than asking Insight again.
     */
    @Pointcut("if()")
    public static boolean enabled() {
        return insightEnabled;
    }

    @Around(value = "dispatch(request, response) && enabled()", argNames = "jp,request,response")
    @SuppressAjWarnings(value = { "adviceDidNotMatch" })
    public void aroundDispatch(ProceedingJoinPoint jp, final ServletRequest request, final ServletResponse response) throws Throwable {
        // When the strategy runner declines this join point, the dispatch runs with no operations
        // or hint changes.
        if (!collect(this, jp.getStaticPart())) {
            proceedDispatch(request, response, jp);
            return;
        }
        final RequestDispatcher dis = (RequestDispatcher) jp.getThis();
        if ((isDispathcerRelevant(dis)) && (request instanceof HttpServletRequest)) {
            Signature sig = jp.getSignature();
            String sigName = sig.getName();
            boolean forward = "forward".equals(sigName);
            final HttpServletRequest hrq = (HttpServletRequest) request;
            final HttpServletResponse hrs = (HttpServletResponse) response;
            final ClassLoader applicationLoader = getApplicationLoader(dis);
            // A target loader is needed to resolve the target application name, and the builder
            // swap below needs a ThreadLocalFrameBuilder, so either one missing means plain
            // proceeding.
            if ((applicationLoader == null) || (!(frameBuilder instanceof ThreadLocalFrameBuilder))) {
                proceedDispatch(request, response, jp);
                return;
            }
            ApplicationName curApplicationName = resolveApplicationName(hrq, hrs);
            ApplicationName toApplicationName = GenericServerUtils.currentApplicationName(applicationLoader);
            // Dispatches that stay inside the same application are not recorded; only
            // cross-application hops get the to and from pair.
            if (curApplicationName.equals(toApplicationName)) {
                proceedDispatch(request, response, jp);
                return;
            }
            String fromUri = hrq.getRequestURI();
            String toUri = getDispatcherUri(dis);

            // The caller's trace id is kept for the dispatch-from operation, while a new id is
            // generated for the target application's side of the hop.
            final TraceId origTraceId = (TraceId) frameBuilder.getHint("traceId", TraceId.class);
            TraceId traceId = interceptConfig.generateNextTraceId();
            OperationCollector collector = getCollector();
            // The dispatch-to operation is entered in the caller's current frame, carrying the new
            // trace id. A failure here is only logged so the dispatch itself still runs.
            try {
                Operation to = createDispatchOperation(forward, false, toUri, toApplicationName, traceId, hrq);
                collector.enter(to);
            } catch (Throwable e) {
                if (enableLogging) {
                    _logger.log(Level.SEVERE, "processDispatch(" + curApplicationName + " => " + toApplicationName + ")" + e.getClass().getSimpleName() + " while enter dispatch-to operation: " + e.getMessage(), e);
                }
            }
            ThreadLocalFrameBuilder tlbuilder = (ThreadLocalFrameBuilder) frameBuilder;
            // Detaching the caller's builder makes the dispatch-from operation and everything the
            // target application does start in a fresh frame tree. prevbuilder is the only
            // reference to it until it is restored in the finally block.
            FrameBuilder prevbuilder = tlbuilder.clearMyThreadBuilder();
            try {
                Operation from = createDispatchOperation(forward, true, fromUri, curApplicationName, origTraceId, hrq);
                collector.enter(from);
            } catch (Throwable e) {
                if (enableLogging) {
                    _logger.log(Level.SEVERE, "processDispatch(" + curApplicationName + " => " + toApplicationName + ")" + e.getClass().getSimpleName() + " while enter dispatch-from operation: " + e.getMessage(), e);
                }
            }
            // forceAppName is true here, so the target application's name replaces any application
            // hint regardless of what is already set.
            populateCommonHints(toApplicationName, traceId, isMandatoryTrace(hrq), true);
            ColorManager colorManager = ColorManager.getInstance();
            colorManager.extractColor(new ColorManager.ExtractColorParams() {
                public String getColor(String key) {
                    return hrq.getHeader(key);
                }
            });
            // Exits run in reverse order of entry. The first exitNormal closes dispatch-from in
            // the fresh builder, the inner finally restores the caller's builder even if that exit
            // throws, and the second exitNormal closes dispatch-to in the caller's frame.
            try {
                proceedDispatch(request, response, jp);
            } finally {
                try {
                    try {
                        collector.exitNormal();
                    } finally {
                        tlbuilder.setMyThreadBuilder(prevbuilder);
                    }
                    collector.exitNormal();
                } catch (Throwable e) {
                    if (enableLogging) {
                        _logger.log(Level.SEVERE, "processDispatch(" + curApplicationName + " => " + toApplicationName + ")" + e.getClass().getSimpleName() + " while exit frame: " + e.getMessage(), e);
                    }
                }
            }
        } else {
            proceedDispatch(request, response, jp);
        }
    }

    /**
     * The bound request and response are passed back to proceed explicitly, matching the two
     * arguments captured by the pointcut.
     */
    static void proceedDispatch(ServletRequest request, ServletResponse response, ProceedingJoinPoint jp) throws Throwable {
        jp.proceed(new Object[] { request, response });
    }

    /**
     * Both sides record application, uri, direction and the trace id, with "traces-fields" naming
     * traceId as the field that carries it. Only the dispatch-from side also captures full request
     * details in a "request" map. A null traceId simply omits the traceId entry.
     */
    private Operation createDispatchOperation(boolean forward, boolean from, String uri, ApplicationName appname, TraceId traceId, HttpServletRequest request) {
        Operation op = (new Operation()).type(OperationType.REQUEST_DISPATCH);
        op.label(getDispatchLabel(forward, from, uri));
        op.put("application", appname.getFormatted());
        op.put("uri", uri);
        op.put("from", from);
        op.put("traces-fields", "traceId");
        if (traceId != null) {
            op.put("traceId", traceId.getId());
        }
        if (from == true) {
            fillInRequestDetails(op.createMap("request"), request, collectExtraInformation(), true);
        }
        return op;
    }

    /**
     * For example, forward=true, from=false, uri "/b" gives "Forwarded to /b", and forward=false,
     * from=true, uri "/a" gives "Included in /a".
     */
    private String getDispatchLabel(boolean forward, boolean from, String uri) {
        String toreturn = "";
        if (forward == true) {
            if (from) {
                toreturn = "Forwarded from ";
            } else {
                toreturn = "Forwarded to ";
            }
        } else {
            if (from) {
                toreturn = "Included in ";
            } else {
                toreturn = "Included ";
            }
        }
        return toreturn + uri;
    }

    /**
     * Return true if the passed RequestDispatcher should be traced
     */
    protected boolean isDispathcerRelevant(RequestDispatcher dispatcher) {
        // Returning false makes aroundDispatch skip recording for every dispatcher unless a
        // subclass overrides this.
        return false;
    }

    /**
     * Get the URI targeted by the calling dispatcher
     */
    protected String getDispatcherUri(RequestDispatcher dispatcher) {
        // Its result becomes the dispatch-to operation's uri and label suffix.
        return null;
    }

    /**
     * Get the web application ClassLoader corresponding to the calling dispatcher
     */
    protected ClassLoader getApplicationLoader(RequestDispatcher dispatcher) {
        // A null result makes aroundDispatch proceed without recording.
        return null;
    }

    /**
     * Get the servlet class loader from which it was called
     */
    protected ClassLoader getServletClassLoader(JoinPoint jp) {
        // When this returns null, aroundProcess resolves the application name from the request and
        // response alone.
        return null;
    }

    @Around(value = "process(request, response) && enabled()", argNames = "jp,request,response")
    @SuppressAjWarnings({ "adviceDidNotMatch" })
    public Object aroundProcess(ProceedingJoinPoint jp, final HttpServletRequest request, final HttpServletResponse response) throws Throwable {
        // Declined join points run the application with no operation, hints or response header.
        if (!collect(this, jp.getStaticPart())) {
            return proceedProcess(request, response, jp);
        }
        ClassLoader servletClassLoader = getServletClassLoader(jp);
        ApplicationName applicationName;
        if (servletClassLoader != null) {
            applicationName = resolveApplicationName(request, response, servletClassLoader);
        } else {
            applicationName = resolveApplicationName(request, response);
        }
        boolean mandatoryTrace = isMandatoryTrace(request);
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("process(" + applicationName + ") start");
        }
        Insight insightConfig = getInsightConfig();
        // For an ignored context, an empty operation is entered and frameBuilder.dump() is called
        // instead of exitNormal, even if the application throws, so no HTTP details are gathered.
        if (insightConfig.isContextIgnored(applicationName)) {
            Operation operation = new Operation();
            getCollector().enter(operation);
            Object returnVal;
            try {
                returnVal = proceedProcess(request, response, jp);
            } finally {
                frameBuilder.dump();
            }
            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("process(" + applicationName + ") ignored");
            }
            return returnVal;
        }

        // An existing trace id hint is reused, so an outer frame's trace carries through.
        // Otherwise a new id is generated.
        TraceId traceId = (TraceId) frameBuilder.getHint("traceId", TraceId.class);
        if (traceId == null) {
            traceId = interceptConfig.generateNextTraceId();
        }
        // The header is added before the application runs, since servlet response headers can no
        // longer be changed once the response is committed.
        if (canAddTraceIdResponseHeader()) {
            addTraceIdResponseHeader(response, traceId);
        }
        final Operation operation = (new Operation()).type(OperationType.HTTP);
        // The end-point populator writes name keys into response headers and reports the trace
        // source as HTTP.
        frameBuilder.setHintIfRoot(EndPointPopulator.HINT_NAME, new EndPointPopulator() {
            public void populateNameKey(String key, String nameKey) {
                response.setHeader(key, nameKey);
            }

            public boolean containsNameKey(String key) {
                return response.containsHeader(key);
            }

            public TraceSource getTraceSource() {
                return TraceSource.HTTP;
            }
        });
        // If request data cannot be gathered, an empty "request" map is still created, because
        // fillInOperation reads that map after the application returns.
        try {
            fillInRequestData(jp, operation, request, response);
        } catch (Throwable e) {
            if (enableLogging) {
                _logger.log(Level.SEVERE, "process(" + applicationName + ")" + e.getClass().getSimpleName() + " while fill request data: " + e.getMessage(), e);
            }
            operation.createMap("request");
        }
        populateCommonHints(applicationName, traceId, mandatoryTrace, false);
        OperationCollector collector = getCollector();
        collector.enter(operation);
        // The client address is stored after enter, on the same operation object the collector now
        // holds.
        operation.put("x-Insight-color-source-ip", request.getRemoteAddr());
        ColorManager colorManager = ColorManager.getInstance();
        colorManager.extractColor(new ColorManager.ExtractColorParams() {
            public String getColor(String key) {
                return request.getHeader(key);
            }
        });
        Object returnVal = null;
        // Bodies are reset before proceeding and read after it. If the application throws, the
        // fill steps are skipped but the finally still exits the operation. Errors in the fill
        // steps are only logged, so they never replace the application's result.
        try {
            resetBody(request);
            resetBody(response);
            returnVal = proceedProcess(request, response, jp);
            try {
                fillInOperation(operation, jp, request, response);
                fillBody(AbstractHttpBodyCollectManager.Type.request, request, operation);
                fillBody(AbstractHttpBodyCollectManager.Type.response, response, operation);
            } catch (Throwable e) {
                if (enableLogging) {
                    _logger.log(Level.SEVERE, "process(" + applicationName + ")" + e.getClass().getSimpleName() + " while fill frame data: " + e.getMessage(), e);
                }
            }
        } finally {
            collector.exitNormal();
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("process(" + applicationName + ") end");
        }
        return returnVal;
    }

    /**
     * Forwards the bound request and response to proceed and returns whatever the container method
     * returns.
     */
    static Object proceedProcess(HttpServletRequest request, HttpServletResponse response, ProceedingJoinPoint jp) throws Throwable {
        return jp.proceed(new Object[] { request, response });
    }

    /**
     * Read from the query string: reading the parameters before the application runs would parse
     * a form body with the default encoding and leave the application without the body.
     */
    private static boolean isMandatoryTrace(HttpServletRequest request) {
        String query = request.getQueryString();
        // String.matches must cover the whole query, and the parameter must be first or follow an
        // ampersand with a non-empty value. So "a=1&mandatory-trace=yes" matches, while
        // "mandatory-trace=" and "xmandatory-trace=1" do not.
        return (query != null) && query.matches("(.*&)?mandatory-trace=[^&].*");
    }

    private void populateCommonHints(ApplicationName applicationName, TraceId traceId, boolean mandatoryTrace, boolean forceAppName) {
        // Without forcing, an application name hint that is already set and not UNKOWN_APPLICATION
        // is kept, so a name chosen by an outer frame wins.
        ApplicationName appHint = (ApplicationName) frameBuilder.getHint("applicationName", ApplicationName.class);
        if (forceAppName || (appHint == null) || (ApplicationName.UNKOWN_APPLICATION.equals(appHint))) {
            frameBuilder.setHintIfRoot("applicationName", applicationName);
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("populateCommonHints(" + applicationName + ")[forced=" + forceAppName + "]" + " updated frames hint=" + appHint);
            }
        }
        // Trace id and mandatory flag are offered every time, whatever happened to the application
        // name hint.
        frameBuilder.setHintIfRoot("traceId", traceId);
        frameBuilder.setHintIfRoot("mandatory-trace", mandatoryTrace);
    }

    /***
     * <p>
     * Description: Fill in the details for a Http Request operation as well as the Http Response operation.
     * </p>
     * @param operation
     * @param jp
     * @param request
     * @param response
     * @return the updated Operation
     */
    Operation fillInOperation(Operation operation, JoinPoint jp, HttpServletRequest request, HttpServletResponse response) {
        boolean collectExtra = collectExtraInformation();
        // The request map is the one created earlier by fillInRequestData, or by its fallback;
        // only the response map is created here.
        OperationMap opRequest = (OperationMap) operation.get("request", OperationMap.class);
        OperationMap opResponse = fillInResponseDetails(operation.createMap("response"), response, collectExtra);
        fillJoinPointDetails(jp, operation, opRequest, opResponse, request, response);
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("fillInOperation(" + operation.getLabel() + ") " + opRequest.get("remoteAddr") + " => " + opRequest.get("localAddr") + ":" + opRequest.get("localPort") + " [req. size=" + opRequest.get("contentLength") + "]" + ": " + opResponse.get("statusCode") + " " + opResponse.get("reasonPhrase") + " [rsp. size=" + opResponse.get("contentSize") + "]");
        }
        return operation;
    }

    /***
     * <p>
     * Description: Collect high-level information for the Operation.
     * </p>
     */
    OperationMap fillInRequestData(JoinPoint jp, Operation op, HttpServletRequest request, HttpServletResponse response) {
        // Label and request map are built before the application runs, so the operation can be
        // entered with them already in place.
        op.label(makeOperationLabel(request));
        boolean collectExtra = collectExtraInformation();
        OperationMap opRequest = fillInRequestDetails(op.createMap("request"), request, collectExtra);
        fillServletName(jp, opRequest, request, response);
        return opRequest;
    }

    /* *************************
     * base collection aspect methods 
     */
    protected static final boolean collect(CollectionAspectProperties thisAspect, JoinPoint.StaticPart target) {
        // The decision is delegated to the shared runner with this aspect's properties, such as
        // end-point, metrics and plugin name, plus the static join point.
        return runner.collect(thisAspect, target);
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.collection.strategies.CollectionAspectProperties#isEndPoint()
     */
    public boolean isEndPoint() {
        // Marks the HTTP operations from this aspect as end points for the collection strategies.
        return true;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.collection.strategies.CollectionAspectProperties#isMetricsGenerator()
     */
    public boolean isMetricsGenerator() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.collection.strategies.CollectionAspectProperties#getPluginName()
     */
    public String getPluginName() {
        // Plugin name this aspect reports to the collection strategy runner.
        return "http-valve";
    }
}
