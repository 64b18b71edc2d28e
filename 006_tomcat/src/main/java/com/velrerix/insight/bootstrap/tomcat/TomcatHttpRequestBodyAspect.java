/*
 * Records the body of Tomcat connector requests as the application reads it, without changing what
 * the application receives. Each connector Request is given a RequestHolder mixin. When
 * getInputStream, createInputStream or getReader returns and the shared manager agrees to collect
 * for that request, the request and the returned stream or reader go to initWrappers. After that,
 * each top-level read on a CoyoteInputStream or CoyoteReader passes its result to storeInWrapper
 * or storeCharInWrapper. Those calls reach the request's holder through the RequestHolderRef mixin
 * that every stream and reader carries. Reads made inside another call on the same class are
 * excluded by cflowbelow, so data passed from one read method to another is not recorded twice.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.bootstrap.generic.body.AbstractBodyAspectSupport;
import com.velrerix.insight.bootstrap.generic.body.AbstractHttpBodyCollectManager;
import com.velrerix.insight.bootstrap.generic.body.BodyHolder;
import com.velrerix.insight.bootstrap.generic.body.BodyWrapper;
import com.velrerix.insight.bootstrap.generic.body.HasBodyHolder;
import com.velrerix.insight.bootstrap.generic.body.HasRequestBodyHolder;
import com.velrerix.insight.bootstrap.generic.body.HttpRequestBodyCollectManager;
import com.velrerix.insight.bootstrap.generic.body.RequestBodyHolder;
import com.velrerix.insight.bootstrap.generic.body.RequestBodyWrapper;

import java.io.BufferedReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.connector.CoyoteInputStream;
import org.apache.catalina.connector.CoyoteReader;
import org.apache.catalina.connector.Request;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.DeclareParents;
import org.aspectj.lang.annotation.Pointcut;

/*
 * Collect the body of HTTP requests for {@code org.apache.catalina.connector.*}
 * implementations
 */
@Aspect
public class TomcatHttpRequestBodyAspect extends AbstractBodyAspectSupport {
    
    /**
     * The one manager is shared by the static if() pointcut methods and by getManager, so the
     * choice to collect and the collection itself go through the same instance.
     */
    private static final HttpRequestBodyCollectManager manager=
        HttpRequestBodyCollectManager.getInstance();

    public TomcatHttpRequestBodyAspect () {
        super();
    }

    /**
     * Makes every connector Request implement RequestBodyHolder by delegating to a RequestHolder
     * built for that request; the advice below relies on this when it casts a Request to
     * RequestBodyHolder.
     */
    @DeclareMixin("org.apache.catalina.connector.Request")
    public static RequestBodyHolder createRequestBodyHolder(Object request) {
        return new RequestHolder((HttpServletRequest) request);
    }

    /**
     * Lets each CoyoteInputStream and CoyoteReader keep a reference back to the request whose
     * body it reads.
     */
    @DeclareParents(value = "org.apache.catalina.connector.CoyoteInputStream || org.apache.catalina.connector.CoyoteReader", defaultImpl = RequestHolderRef.class)
    HasRequestBodyHolder requestHolderRef;

    /*
     * Hold the wrapper used to record the received message body
     */
    public static class RequestHolder implements RequestBodyHolder {
        /**
         * This request is passed back to the wrapper when the content is rendered as text.
         */
        private final HttpServletRequest request;
        /**
         * This stays null until a stream or reader has been handed to the holder, and it becomes
         * null again after insightReset.
         */
        private RequestBodyWrapper wrapper;

        public RequestHolder(HttpServletRequest req) {
            request = req;
        }

        public String getInsightBodyContent() {
            // With no wrapper, no body stream was obtained for this request, so the result is null
            // rather than an empty string.
            if (wrapper != null) {
                return wrapper.getInsightContent(request);
            }

            return null;
        }

        public int getInsightTotalBytes() {
            // The value -1 means no wrapper exists, which keeps it apart from a body where zero
            // bytes were read.
            return (wrapper == null) ? -1 : wrapper.getTotalBytes();
        }

        public void insightReset() {
            setInsightBodyWrapper(null);
        }

        public void setInsightBodyWrapper(BodyWrapper bodyWrapper) {
            // A null argument clears the wrapper. Any BodyWrapper that is not a RequestBodyWrapper
            // fails here with ClassCastException.
            wrapper = (RequestBodyWrapper) bodyWrapper;
        }

        public BodyWrapper getInsightBodyWrapper() {
            return wrapper;
        }
    }

    /*
     * Mixin prepared to hold a reference to the Coyote Request object.
     */
    public static class RequestHolderRef implements HasRequestBodyHolder {
        /**
         * This stays null on a stream or reader until a holder has been set on it.
         */
        private RequestBodyHolder holder;

        public BodyHolder getInsightBodyHolder() {
            return holder;
        }

        public void setInsightBodyHolder(BodyHolder bh) {
            // Only RequestBodyHolder instances are accepted; any other BodyHolder fails the cast.
            holder = (RequestBodyHolder) bh;
        }
    }

    /**
     * Gives the inherited support code the same manager that the if() pointcuts consult.
     */
    protected AbstractHttpBodyCollectManager getManager() {
        return manager;
    }

    // Get the body via raw streams.

    @Pointcut(argNames="request",
            value="(execution(public javax.servlet.ServletInputStream org.apache.catalina.connector.Request.getInputStream())"
            + " && (target(request) && if()))")
    public static boolean getInputStreamExecution(Request request) {
        // As an if() pointcut, the advice runs only when this returns true, so the manager decides
        // for each request whether its body is collected.
        return manager.collectBody(request);
    }

    @Pointcut(argNames="request",
            value="(execution(public javax.servlet.ServletInputStream org.apache.catalina.connector.Request.createInputStream())"
            + " && (target(request) && if()))")
    public static boolean createInputStreamExecution(Request request) {
        // createInputStream returns the same type as getInputStream and is checked by the same
        // rule, so both routes to the byte stream are covered.
        return manager.collectBody(request);
    }

    //
    // org.apache.catalina.connector.Request.getReader()
    //

    // Get the character version of the body.
    @Pointcut(argNames="request",
            value="(execution(public java.io.BufferedReader org.apache.catalina.connector.Request.getReader())"
            + " && (target(request) && if()))")
    public static boolean getReaderExecution(Request request) {
        // The character route is gated by the same per-request decision as the byte stream.
        return manager.collectBody(request);
    }

    // Construct a wrapper for collecting the body data.

    @AfterReturning(pointcut="(getInputStreamExecution(request) || createInputStreamExecution(request))",
            argNames="request,sis", returning="sis")
    public void afterGetInputStream(Request request, ServletInputStream sis) {
        // One advice serves both stream pointcuts because each binds the target Request as
        // request. The cast succeeds only because of the RequestBodyHolder mixin.
        initWrappers((RequestBodyHolder) request, sis);
    }

    // Construct a wrapper for collecting the body data.

    @AfterReturning(pointcut="getReaderExecution(request)", argNames="request,reader", returning="reader")
    public void afterGetReader(Request request, BufferedReader reader) {
        // The returned BufferedReader is handed over in the same way as a byte stream.
        initWrappers((RequestBodyHolder) request, reader);
    }

	//
    // org.apache.catalina.connector.CoyoteInputStream
    //

    @Pointcut(argNames="cis",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.read())"
            + " && (target(cis) && !cflowbelow(allStreamMethods())))")
    void read(CoyoteInputStream cis) {}

    /**
     * This binds the caller's buffer so the advice can copy out what the read placed in it.
     */
    @Pointcut(argNames="cis,b",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.read(byte[]))"
                + " && (target(cis) && (args(b) && !cflowbelow(allStreamMethods()))))")
    void readArray(CoyoteInputStream cis, byte[] b) {}

    /**
     * Buffer, offset and length are bound by position in the order they appear in argNames.
     */
    @Pointcut(argNames="cis,b,off,len",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.read(byte[], int, int))"
                + " && (target(cis) && (args(b, off, len) && !cflowbelow(allStreamMethods()))))")
    void readArrayOffsetLength(CoyoteInputStream cis, byte[] b, int off, int len) {}

    /**
     * This has the same shape as read(byte[], int, int), which lets one advice handle both.
     */
    @Pointcut(argNames="cis,b,off,len",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.readLine(byte[], int, int))"
                + " && (target(cis) && (args(b, off, len) && !cflowbelow(allStreamMethods()))))")
    void readLine(CoyoteInputStream cis, byte[] b, int off, int len) {}
    
    // Any stream method; used to skip reads nested inside another stream call
    @Pointcut(value="execution(* org.apache.catalina.connector.CoyoteInputStream.*(..))", argNames="")
    void allStreamMethods() {}

	//
	// CoyoteReader
	//

	@Pointcut(argNames="reader",
            value="(execution(public int org.apache.catalina.connector.CoyoteReader.read())"
	            + " && (target(reader) && !cflowbelow(allReaderMethods())))")
    void readReader(CoyoteReader reader) {}

    /**
     * This binds the caller's char buffer for the reader-side advice.
     */
    @Pointcut(argNames="reader,cb",
            value="(execution(public int org.apache.catalina.connector.CoyoteReader.read(char[]))"
                + " && (target(reader) && (args(cb) && !cflowbelow(allReaderMethods()))))")
    void readArrayReader(CoyoteReader reader, char[] cb) {}

    /**
     * These are the char equivalents of the byte offset and length bindings.
     */
    @Pointcut(argNames="reader,cb,off,len",
            value="(execution(public int org.apache.catalina.connector.CoyoteReader.read(char[], int, int))"
                + " && (target(reader) && (args(cb, off, len) && !cflowbelow(allReaderMethods()))))")
    void readArrayOffsetLengthReader(CoyoteReader reader, char[] cb, int off, int len) {}

    /**
     * Only top-level readLine calls match; the reads it makes internally fall under
     * allReaderMethods.
     */
    @Pointcut(argNames="reader",
            value="(execution(public java.lang.String org.apache.catalina.connector.CoyoteReader.readLine())"
                + " && (target(reader) && !cflowbelow(allReaderMethods())))")
    void readLineReader(CoyoteReader reader) {}

	// Any reader method; used to skip reads nested inside another reader call
	@Pointcut(value="execution(* org.apache.catalina.connector.CoyoteReader.*(..))", argNames="")
    void allReaderMethods() {}

    //
    // Advice for recording the HTTP request body
    //

    @AfterReturning(pointcut="read(cis)", argNames="cis,read", returning="read")
    public void afterRead(CoyoteInputStream cis, int read) {
        // The cast through Object is needed because the compiler does not see the declared parent
        // on CoyoteInputStream. The int passed on is the byte read, or -1 at end of stream.
        storeInWrapper((HasBodyHolder) (Object) cis, read);
    }

    // Hook both readLine and read into this. They both take a byte array and offset and length.
    @AfterReturning(pointcut="(readArrayOffsetLength(cis, b, off, len) || readLine(cis, b, off, len))", argNames="cis,b,off,len,read", returning="read")
    public void afterReadArrayOffsetLength(CoyoteInputStream cis, byte[] b, int off, int len, int read) {
        // The advice passes read, the count actually filled, rather than len. For example, with
        // len 8192 and read 120, only the 120 bytes starting at b[off] were returned; a read of -1
        // means end of stream.
        storeInWrapper((HasBodyHolder) (Object) cis, b, off, read);
    }

    @AfterReturning(pointcut="readArray(cis, b)", argNames="cis,b,read", returning="read")
    public void afterReadArray(CoyoteInputStream cis, byte[] b, int read) {
        // For read(byte[]), data starts at index 0, so no offset is passed.
        storeInWrapper((HasBodyHolder) (Object) cis, b, read);
    }

	// CoyoteReader advice

	@AfterReturning(pointcut="readReader(reader)", argNames="reader,read", returning="read")
    public void afterReaderRead(CoyoteReader reader, int read) {
        // The int is a single char, or -1 at end of stream, so the char-specific store is used
        // instead of the byte one.
        storeCharInWrapper((HasBodyHolder) (Object) reader, read);
    }

    @AfterReturning(pointcut="readArrayReader(reader, cb)", argNames="reader,cb,read", returning="read")
    public void afterReaderReadArray(CoyoteReader reader, char[] cb, int read) {
        // This is the char-array form of storing the filled part of the buffer.
        storeInWrapper((HasBodyHolder) (Object) reader, cb, read);
    }

    @AfterReturning(pointcut="readArrayOffsetLengthReader(reader, cb, off, len)",
                    argNames="reader,cb,off,len,read", returning="read")
    public void afterReaderReadArrayOffsetLength(CoyoteReader reader, char[] cb, int off, int len, int read) {
        // As with bytes, read rather than len sets how many chars from cb[off] were actually
        // filled.
        storeInWrapper((HasBodyHolder) (Object) reader, cb, off, read);
    }

	@AfterReturning(pointcut="readLineReader(reader)", argNames="reader,line", returning="line")
    public void afterReaderReadLine(CoyoteReader reader, String line) {
        // The returned line, which is null at end of stream, is passed on whole as a String.
        storeInWrapper((HasBodyHolder) (Object) reader, line);
    }
}
