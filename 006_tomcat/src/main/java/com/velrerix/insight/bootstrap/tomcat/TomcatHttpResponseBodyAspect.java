/*
 * Captures the body Tomcat writes for a response, so that it can later be read back as text and a
 * byte count. A ResponseHolder is mixed into each catalina Response, and a holder reference is
 * added to CoyoteOutputStream and CoyoteWriter. When one of the four stream or writer accessors
 * returns and the shared manager accepts the response, initWrappers (from the base class) receives
 * the response, cast to its mixed-in holder, together with the returned stream or writer. Later
 * writes on that stream or writer are handed to storeInWrapper along with their bytes, chars or
 * strings.
 */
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
import com.velrerix.insight.util.ExtraReflectionUtils;

import java.io.PrintWriter;
import java.lang.reflect.Field;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.CoyoteOutputStream;
import org.apache.catalina.connector.CoyoteWriter;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.DeclareParents;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TomcatHttpResponseBodyAspect extends AbstractBodyAspectSupport {
    /**
     * One singleton is shared by getManager and by the static if() tests below, so the base class
     * and the pointcuts consult the same collection rules.
     */
    private static final HttpResponseBodyCollectManager  manager = HttpResponseBodyCollectManager.getInstance();
    /**
     * The field is looked up by name once, at class load, and isError reads it on every writer
     * call.
     */
    private static final Field writerErrorField = ExtraReflectionUtils.getAccessibleField(CoyoteWriter.class, "error");

    /**
     * Every Response gains a ResponseHolder built here with the Response itself as the argument,
     * which is what lets afterGetOutputStream and afterGetWriter cast a Response to BodyHolder.
     */
    @DeclareMixin("org.apache.catalina.connector.Response")
    public static ResponseBodyHolder createResponseBodyHolder(Object resp) {
        return new ResponseHolder((HttpServletResponse) resp);
    }

    /**
     * Both stream types gain a HasResponseBodyHolder backed by a ResponseHolderRef instance, which
     * makes the HasBodyHolder casts in the write advice valid.
     */
    @DeclareParents(value = "org.apache.catalina.connector.CoyoteOutputStream || org.apache.catalina.connector.CoyoteWriter", defaultImpl = ResponseHolderRef.class)
    HasResponseBodyHolder responseHolderRef;

    public static class ResponseHolder implements ResponseBodyHolder {
        private final HttpServletResponse response;
        /**
         * Stays null until a wrapper is set, and becomes null again after insightReset.
         */
        private ResponseBodyWrapper wrapper;

        public ResponseHolder(HttpServletResponse resp) {
            response = resp;
        }

        public String getInsightBodyContent() {
            // With no wrapper the result is null, otherwise the wrapper builds the content and is
            // given the response to do so.
            return (wrapper != null) ? wrapper.getInsightContent(response) : null;
        }

        public int getInsightTotalBytes() {
            // -1 marks "no wrapper", so it can be told apart from a wrapper that recorded 0 bytes.
            return (wrapper != null) ? wrapper.getTotalBytes() : (-1) ;
        }

        public void insightReset() {
            setInsightBodyWrapper(null);
        }

        public void setInsightBodyWrapper(BodyWrapper bodyWrapper) {
            // A null argument clears the wrapper; a non-null BodyWrapper that is not a
            // ResponseBodyWrapper raises ClassCastException.
            wrapper = (ResponseBodyWrapper) bodyWrapper;
        }

        public BodyWrapper getInsightBodyWrapper() {
            return wrapper;
        }
    }

    public static class ResponseHolderRef implements HasResponseBodyHolder {
        /**
         * Holds the response's holder so that writes on this stream or writer reach the same
         * wrapper as the response.
         */
        private ResponseBodyHolder holder;

        public BodyHolder getInsightBodyHolder() {
            return holder;
        }

        public void setInsightBodyHolder(BodyHolder bh) {
            holder = (ResponseBodyHolder) bh;
        }
    }

    /**
     * @return The requested singleton {@link HttpResponseBodyCollectManager} instance
     */
    @Override
    protected AbstractHttpBodyCollectManager getManager() {
        return manager;
    }

    /**
     * With if(), this method's body becomes a runtime test, and advice joins getOutputStream only
     * when it returns true.
     */
    @Pointcut(value = "(execution(public javax.servlet.ServletOutputStream org.apache.catalina.connector.Response.getOutputStream()) && (target(resp) && if()))", argNames = "resp")
    public static boolean getOutputStreamExecution(Response resp) {
        return collectBody(resp);
    }

    @Pointcut(value = "(execution(public javax.servlet.ServletOutputStream org.apache.catalina.connector.Response.createOutputStream()) && (target(resp) && if()))", argNames = "resp")
    public static boolean createOutputStreamExecution(Response resp) {
        return collectBody(resp);
    }

    @Pointcut(value = "(execution(public java.io.PrintWriter org.apache.catalina.connector.Response.getWriter()) && (target(resp) && if()))", argNames = "resp")
    public static boolean getWriterExecution(Response resp) {
        return collectBody(resp);
    }

    @Pointcut(value = "(execution(public java.io.PrintWriter org.apache.catalina.connector.Response.getReporter()) && (target(resp) && if()))", argNames = "resp")
    public static boolean getReporterExecution(Response resp) {
        return collectBody(resp);
    }

    private static boolean collectBody (Response resp) {
        // The request may be null; then the manager decides from the Response alone instead of
        // from content type and HTTP method.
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
    public void afterGetOutputStream(Response resp, ServletOutputStream sos) {
        initWrappers((BodyHolder) resp, sos);
    }

    @AfterReturning(pointcut = "(getWriterExecution(resp) || getReporterExecution(resp))", returning = "writer", argNames = "resp,writer")
    public void afterGetWriter(Response resp, PrintWriter writer) {
        initWrappers((BodyHolder) resp, writer);
    }

    /**
     * cflowbelow excludes single-byte writes made from inside print(String), so a printed string
     * is stored once by afterPrintString rather than again byte by byte.
     */
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteOutputStream.write(int)) && (target(out) && (args(b) && !cflowbelow(printString0()))))", argNames = "out,b")
    void write(CoyoteOutputStream out, int b) { }

    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteOutputStream.write(byte[], int, int)) && (target(out) && args(b, offset, length)))", argNames = "out,b,offset,length")
    void writeArrayOffsetLength(CoyoteOutputStream out,
            byte[] b, int offset, int length) {
    }

    @SuppressWarnings("boxing")
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteOutputStream.print(java.lang.String)) && (target(out) && args(str)))", argNames = "out,str")
    void printString(CoyoteOutputStream out, String str) { }

    /**
     * Has no bound arguments so that it can be used inside cflowbelow above.
     */
    @Pointcut(value = "execution(public void org.apache.catalina.connector.CoyoteOutputStream.print(java.lang.String))", argNames = "")
    void printString0() { }

    /**
     * The writer pointcuts match only while the writer's error flag is clear; once an error has
     * been recorded, no further writes are collected.
     */
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteWriter.write(int)) && (target(writer) && (args(c) && if())))", argNames = "writer,c")
    public static boolean writerWrite(CoyoteWriter writer, int c) {
        return !isError(writer);
    }

    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteWriter.write(char[], int, int)) && (target(writer) && (args(c, offset, length) && if())))", argNames = "writer,c,offset,length")
    public static boolean writerWriteArray(CoyoteWriter writer,
            char[] c, int offset, int length) {
        return !isError(writer);
    }

    @SuppressWarnings("boxing")
    @Pointcut(value = "(execution(public void org.apache.catalina.connector.CoyoteWriter.write(java.lang.String, int, int)) && (target(writer) && (args(str, offset, length) && if())))", argNames = "writer,str,offset,length")
    public static boolean writerWriteString(CoyoteWriter writer,
            String str, int offset, int length) {
        return !isError(writer);
    }

    /**
     * This reads the CoyoteWriter's protected error flag by reflection: its public checkError()
     * would flush the writer.
     */
    private static boolean isError(CoyoteWriter writer) {
        // getFieldValue returns a Boolean that is unboxed here.
        return ExtraReflectionUtils.getFieldValue(writerErrorField, writer, Boolean.class);
    }

    /**
     * As with all after-returning advice here, a write that throws is not stored; only writes that
     * completed normally reach the wrapper.
     */
    @AfterReturning(pointcut = "write(out, b)", returning = "", argNames = "out,b")
    public void afterWrite(CoyoteOutputStream out, int b) {
        // The cast goes through Object because the declared parent is not visible to the Java
        // compiler for CoyoteOutputStream.
        storeInWrapper((HasBodyHolder) (Object) out, b);
    }

    @AfterReturning(pointcut = "writeArrayOffsetLength(out, b, offset, length)", returning = "", argNames = "out,b,offset,length")
    public void afterWriteArray(CoyoteOutputStream out, final byte[] b, final int offset, final int length) {
        storeInWrapper((HasBodyHolder) (Object) out, b, offset, length);
    }

    @AfterReturning(pointcut = "printString(out, str)", returning = "", argNames = "out,str")
    public void afterPrintString(CoyoteOutputStream out, String str) {
        storeInWrapper((HasBodyHolder) (Object) out, str);
    }

    @AfterReturning(pointcut = "writerWrite(writer, c)", returning = "", argNames = "writer,c")
    public void afterWriterWrite(CoyoteWriter writer, int c) {
        // The int here is a character, so it goes to storeCharInWrapper, whereas afterWrite treats
        // its int as a byte.
        storeCharInWrapper((HasBodyHolder) (Object) writer, c);
    }

    @AfterReturning(pointcut = "writerWriteArray(writer, c, offset, length)", returning = "", argNames = "writer,c,offset,length")
    public void afterWriterWriteArray(CoyoteWriter writer,
                                      final char[] c, final int offset, final int length) {
        storeInWrapper((HasBodyHolder) (Object) writer, c, offset, length);
    }

    @AfterReturning(pointcut = "writerWriteString(writer, str, offset, length)", returning = "", argNames = "writer,str,offset,length")
    public void afterWriterWriteString(CoyoteWriter writer,
                                       final String str, final int offset, final int length) {
        // Offset and length are passed through unchanged, so only that part of the string is
        // stored, for example 3 characters starting at index 2.
        storeInWrapper((HasBodyHolder) (Object) writer, str, offset, length);
    }
}
