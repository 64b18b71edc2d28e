package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.bootstrap.generic.body.AbstractBodyAspectSupport;
import com.velrerix.insight.bootstrap.generic.body.AbstractHttpBodyCollectManager;
import com.velrerix.insight.bootstrap.generic.body.BodyHolder;
import com.velrerix.insight.bootstrap.generic.body.BodyWrapper;
import com.velrerix.insight.bootstrap.generic.body.HasBodyHolder;
import com.velrerix.insight.bootstrap.generic.body.HasResponseBodyHolder;
import com.velrerix.insight.bootstrap.generic.body.HttpResponseBodyCollectManager;
import com.velrerix.insight.bootstrap.generic.body.ResponseBodyHolder;
import com.velrerix.insight.bootstrap.generic.body.ResponseBodyWrapper;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.CoyoteOutputStream;
import org.apache.catalina.connector.CoyoteWriter;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.CFlowCounter;

/**
 * Singleton aspect that captures response bodies written through Tomcat's Response,
 * CoyoteOutputStream and CoyoteWriter. Declared parents give those classes holder fields, and the
 * advice below fills them only when the manager agrees to collect.
 */
@Aspect
@ajcPrivileged
public class TomcatHttpResponseBodyAspect extends AbstractBodyAspectSupport {
    private static HttpResponseBodyCollectManager  manager;
    private static Throwable ajc$initFailureCause;
    public static TomcatHttpResponseBodyAspect ajc$perSingletonInstance;
    public static CFlowCounter ajc$cflowCounter$0;

    static {
        // The cflow counter is created before anything that can fail, so the cflowbelow test on
        // write(int) always has a counter, even if the manager lookup below throws.
        ajc$preClinit();
        try {
            // If this throws, ajc$postClinit is skipped and no singleton instance exists.
            // hasAspect() then returns false, and aspectOf() throws with the stored cause.
            manager = HttpResponseBodyCollectManager.getInstance();
            ajc$postClinit();
        } catch (Throwable e) {
            // kept so that aspectOf() can report why the aspect is not bound
            ajc$initFailureCause = e;
        }
    }

    /**
     * Every Response becomes a ResponseBodyHolder. The casts of resp to BodyHolder in the advice,
     * and of a holder back to HttpServletResponse, depend on this.
     */
    @ajcDeclareParents(targetTypePattern = "org.apache.catalina.connector.Response", parentTypes = "com.velrerix.insight.bootstrap.generic.body.ResponseBodyHolder", isExtends = false)
    void ajc$declare_parents_1() { }

    /**
     * CoyoteOutputStream and CoyoteWriter only point at a holder. The captured bytes live in the
     * Response's wrapper, so stream and writer output for one response share one body.
     */
    @ajcDeclareParents(targetTypePattern = "org.apache.catalina.connector.CoyoteOutputStream", parentTypes = "com.velrerix.insight.bootstrap.generic.body.HasResponseBodyHolder", isExtends = false)
    void ajc$declare_parents_2() { }

    @ajcDeclareParents(targetTypePattern = "org.apache.catalina.connector.CoyoteWriter", parentTypes = "com.velrerix.insight.bootstrap.generic.body.HasResponseBodyHolder", isExtends = false)
    void ajc$declare_parents_3() { }

    public static void ajc$interFieldInit$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(ResponseBodyHolder target) {
        // Each new holder starts with no wrapper. Until initWrappers runs, content reads as null
        // and total bytes as -1.
        target.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(null);
    }

    public static ResponseBodyWrapper ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(ResponseBodyHolder target) {
        return target.ajc$interFieldGet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper();
    }

    public static void ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(ResponseBodyHolder target, ResponseBodyWrapper value) {
        target.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(value);
    }

    public static String ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$getInsightBodyContent(ResponseBodyHolder target) {
        // This cast fails if a wrapper of another BodyWrapper kind was stored. Only response
        // wrappers are expected here.
        ResponseBodyWrapper wrapper = (ResponseBodyWrapper) target.getInsightBodyWrapper();
        // A null result means nothing was captured for this response. It does not mean the body
        // was empty.
        return (wrapper != null) ?
                wrapper.getInsightContent((HttpServletResponse) target) :
                null;
    }

    public static String ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$getInsightBodyContent(ResponseBodyHolder target) {
        return target.getInsightBodyContent();
    }

    public static int ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$getInsightTotalBytes(ResponseBodyHolder target) {
        BodyWrapper wrapper = target.getInsightBodyWrapper();
        // The -1 separates "never wrapped" from a wrapper that saw zero bytes.
        return (wrapper != null) ? wrapper.getTotalBytes() : (-1) ;
    }

    public static int ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$getInsightTotalBytes(ResponseBodyHolder target) {
        return target.getInsightTotalBytes();
    }

    public static void ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$insightReset(ResponseBodyHolder target) {
        // Reset only drops the wrapper reference. The next stream or writer lookup that passes
        // collectBody attaches a fresh one.
        ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$setInsightBodyWrapper(target, null);
    }

    public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$insightReset(ResponseBodyHolder target) {
        target.insightReset();
    }

    public static void ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$setInsightBodyWrapper(ResponseBodyHolder target, BodyWrapper wrapper) {
        // Storing a wrapper that is not a ResponseBodyWrapper throws ClassCastException at this
        // point instead of failing on a later read.
        ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(target, (ResponseBodyWrapper) wrapper);
    }

    public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$setInsightBodyWrapper(ResponseBodyHolder target, BodyWrapper wrapper) {
        target.setInsightBodyWrapper(wrapper);
    }

    public static BodyWrapper ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$getInsightBodyWrapper(ResponseBodyHolder target) {
        return ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$__wrapper(target);
    }

    public static BodyWrapper ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_ResponseBodyHolder$getInsightBodyWrapper(ResponseBodyHolder target) {
        return target.getInsightBodyWrapper();
    }

    public static void ajc$interFieldInit$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(HasResponseBodyHolder target) {
        target.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(null);
    }

    public static ResponseBodyHolder ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(HasResponseBodyHolder target) {
        return target.ajc$interFieldGet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder();
    }

    public static void ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(HasResponseBodyHolder target, ResponseBodyHolder value) {
        target.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(value);
    }

    public static BodyHolder ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$getInsightBodyHolder(HasResponseBodyHolder target) {
        return ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(target);
    }

    public static BodyHolder ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$getInsightBodyHolder(HasResponseBodyHolder target) {
        return target.getInsightBodyHolder();
    }

    public static void ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$setInsightBodyHolder(HasResponseBodyHolder target, BodyHolder bh) {
        // The same rule applies here: only ResponseBodyHolder instances may be attached to a
        // stream or writer.
        ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$__holder(target, (ResponseBodyHolder) bh);
    }

    public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasResponseBodyHolder$setInsightBodyHolder(HasResponseBodyHolder target, BodyHolder bh) {
        target.setInsightBodyHolder(bh);
    }

    /**
     * @return The requested singleton {@link HttpResponseBodyCollectManager} instance
     */
    @Override
    protected AbstractHttpBodyCollectManager getManager() {
        return manager;
    }

    /**
     * The if() test calls collectBody, so the manager decides per response whether to attach
     * wrappers at all. When it declines, no holder is set and the write advice has nothing to
     * store into.
     */
    @Pointcut(value = "(execution(public javax.servlet.ServletOutputStream org.apache.catalina.connector.Response.getOutputStream()) && (target(resp) && if(void java.lang.Object.if_())))", argNames = "resp")
    void ajc$pointcut$$getOutputStreamExecution$dd0(Response resp) { }

    /**
     * createOutputStream is matched as well as getOutputStream, so a stream obtained by either
     * path is wrapped.
     */
    @Pointcut(value = "(execution(public javax.servlet.ServletOutputStream org.apache.catalina.connector.Response.createOutputStream()) && (target(resp) && if(void java.lang.Object.if_())))", argNames = "resp")
    void ajc$pointcut$$createOutputStreamExecution$e8b(Response resp) { }

    @Pointcut(value = "(execution(public java.io.PrintWriter org.apache.catalina.connector.Response.getWriter()) && (target(resp) && if(void java.lang.Object.if_())))", argNames = "resp")
    void ajc$pointcut$$getWriterExecution$f4c(Response resp) { }

    /**
     * getReporter is treated like getWriter. Both return a PrintWriter backed by a CoyoteWriter.
     */
    @Pointcut(value = "(execution(public java.io.PrintWriter org.apache.catalina.connector.Response.getReporter()) && (target(resp) && if(void java.lang.Object.if_())))", argNames = "resp")
    void ajc$pointcut$$getReporterExecution$ff3(Response resp) { }

    /**
     * The decision uses the content type and HTTP method when the response has a request. Without
     * a request it falls back to the manager's response-only check.
     */
    private static boolean collectBody (Response resp) {
        final Request req=resp.getRequest();
        if (req != null) {
            return manager.collectBody(resp.getContentType(), req.getMethod());
        }

        return manager.collectBody(resp);
    }

    /**
     *
     * @param resp The {@link Response} object being used
     * @param sos The returned {@link ServletOutputStream} being accessed
     */
    @AfterReturning(pointcut = "(getOutputStreamExecution(resp) || createOutputStreamExecution(resp))", returning = "sos", argNames = "resp,sos")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$1$dfdcce37(Response resp, ServletOutputStream sos) {
        // After-returning advice runs only on normal return. A failed lookup attaches nothing, and
        // the returned stream gets linked to the response's holder.
        initWrappers((BodyHolder) resp, sos);
    }

    @AfterReturning(pointcut = "(getWriterExecution(resp) || getReporterExecution(resp))", returning = "writer", argNames = "resp,writer")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$2$a74eb22f(Response resp, PrintWriter writer) {
        initWrappers((BodyHolder) resp, writer);
    }

    /**
     * The cflowbelow test excludes single-byte writes made from inside print(String). That string
     * is recorded once by the print advice, so its bytes are not counted a second time through
     * write(int).
     */
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteOutputStream.write(int)) && (target(out) && (args(b) && !cflowbelow(printString0()))))", argNames = "out,b")
    void ajc$pointcut$$write$132e(CoyoteOutputStream out, int b) { }

    /**
     * The array and offset/length are passed through unchanged. Range checking is left to the
     * write itself, which must have returned normally before the advice records anything.
     */
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteOutputStream.write(byte[], int, int)) && (target(out) && args(b, offset, length)))", argNames = "out,b,offset,length")
    void ajc$pointcut$$writeArrayOffsetLength$13f2(CoyoteOutputStream out,
            byte[] b, int offset, int length) {
    }

    @SuppressWarnings("boxing")
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteOutputStream.print(java.lang.String)) && (target(out) && args(str)))", argNames = "out,str")
    void ajc$pointcut$$printString$14d8(CoyoteOutputStream out, String str) { }

    /**
     * This pointcut exists only for the cflowbelow exclusion on write(int). It binds no arguments.
     */
    @Pointcut(value = "execution(public void org.apache.catalina.connector.CoyoteOutputStream.print(java.lang.String))", argNames = "")
    void ajc$pointcut$$printString0$1585() { }

    /**
     * The writer pointcuts match only while the writer is not in error, so output that the writer
     * itself failed to emit is not captured.
     */
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteWriter.write(int)) && (target(writer) && (args(c) && if(void java.lang.Object.if_()))))", argNames = "writer,c")
    void ajc$pointcut$$writerWrite$15e5(CoyoteWriter writer, int c) { }

    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteWriter.write(char[], int, int)) && (target(writer) && (args(c, offset, length) && if(void java.lang.Object.if_()))))", argNames = "writer,c,offset,length")
    void ajc$pointcut$$writerWriteArray$16a2(CoyoteWriter writer,
            char[] c, int offset, int length) {
    }

    @SuppressWarnings("boxing")
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteWriter.write(java.lang.String, int, int)) && (target(writer) && (args(str, offset, length) && if(void java.lang.Object.if_()))))", argNames = "writer,str,offset,length")
    void ajc$pointcut$$writerWriteString$179c(CoyoteWriter writer,
            String str, int offset, int length) { }

    /**
     * This reads the CoyoteWriter's private error flag through privileged access. It works only
     * because the aspect is privileged over that class.
     */
    private static boolean isError(CoyoteWriter writer) {
        return CoyoteWriter.ajc$get$error(writer);
    }

    @AfterReturning(pointcut = "write(out, b)", returning = "", argNames = "out,b")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$3$8738e880(CoyoteOutputStream out, int b) {
        // The Object cast is needed because the static type CoyoteOutputStream gains HasBodyHolder
        // only through the declared parent.
        storeInWrapper((HasBodyHolder) (Object) out, b);
    }

    @AfterReturning(pointcut = "writeArrayOffsetLength(out, b, offset, length)", returning = "", argNames = "out,b,offset,length")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$4$703f6993(CoyoteOutputStream out, final byte[] b, final int offset, final int length) {
        storeInWrapper((HasBodyHolder) (Object) out, b, offset, length);
    }

    @AfterReturning(pointcut = "printString(out, str)", returning = "", argNames = "out,str")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$5$b48898d0(CoyoteOutputStream out, String str) {
        storeInWrapper((HasBodyHolder) (Object) out, str);
    }

    @AfterReturning(pointcut = "writerWrite(writer, c)", returning = "", argNames = "writer,c")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$6$5b7f9f09(CoyoteWriter writer, int c) {
        // write(int) on a writer carries a char, not a byte, so it takes the char-specific store
        // rather than the byte overload used for streams.
        storeCharInWrapper((HasBodyHolder) (Object) writer, c);
    }

    @AfterReturning(pointcut = "writerWriteArray(writer, c, offset, length)", returning = "", argNames = "writer,c,offset,length")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$7$9a2e99c7(CoyoteWriter writer,
                                      final char[] c, final int offset, final int length) {
        storeInWrapper((HasBodyHolder) (Object) writer, c, offset, length);
    }

    @AfterReturning(pointcut = "writerWriteString(writer, str, offset, length)", returning = "", argNames = "writer,str,offset,length")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$8$610f4f69(CoyoteWriter writer,
                                       final String str, final int offset, final int length) {
        // Only the str[offset, offset+length) slice is stored. For example, "hello" with offset 1
        // and length 3 records "ell".
        storeInWrapper((HasBodyHolder) (Object) writer, str, offset, length);
    }

    // if() tests of the Response pointcuts
    public static final boolean ajc$if$c8eee242(Response resp) {
        return ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$collectBody(resp);
    }

    public static final boolean ajc$if$1999e50(Response resp) {
        return ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$collectBody(resp);
    }

    public static final boolean ajc$if$af87ec5a(Response resp) {
        return ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$collectBody(resp);
    }

    public static final boolean ajc$if$bbc9b948(Response resp) {
        return ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$collectBody(resp);
    }

    // if() tests of the CoyoteWriter pointcuts: skip writers already in error
    public static final boolean ajc$if$5c45f4d6(CoyoteWriter writer, int c) {
        return !ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$isError(writer);
    }

    public static final boolean ajc$if$9bdb8506(CoyoteWriter writer, char[] c, int offset, int length) {
        return !ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$isError(writer);
    }

    public static final boolean ajc$if$47144aef(CoyoteWriter writer, String str, int offset, int length) {
        return !ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$isError(writer);
    }

    /**
     * This throws NoAspectBoundException, carrying the static-init failure if there was one, when
     * the singleton was never created.
     */
    public static TomcatHttpResponseBodyAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    /**
     * This runs only after the manager was obtained without error. A non-null instance therefore
     * implies a usable manager.
     */
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new TomcatHttpResponseBodyAspect();
    }

    private static void ajc$preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }

    public static boolean ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$isError(CoyoteWriter writer) {
        return isError(writer);
    }

    public static boolean ajc$privMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$com_velrerix_insight_bootstrap_tomcat_TomcatHttpResponseBodyAspect$collectBody(Response resp) {
        return collectBody(resp);
    }
}
