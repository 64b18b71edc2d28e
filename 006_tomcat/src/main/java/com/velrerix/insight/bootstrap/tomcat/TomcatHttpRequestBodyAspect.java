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
import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.CFlowCounter;

/*
 * Collect the body of HTTP requests for {@code org.apache.catalina.connector.*}
 * implementations
 */
@Aspect
public class TomcatHttpRequestBodyAspect extends AbstractBodyAspectSupport {
    
    /**
     * One manager instance is shared by all requests; the runtime tests and getManager both read
     * it.
     */
    private static final HttpRequestBodyCollectManager manager=
        HttpRequestBodyCollectManager.getInstance();
    private static Throwable ajc$initFailureCause;
    public static TomcatHttpRequestBodyAspect ajc$perSingletonInstance;
    public static CFlowCounter ajc$cflowCounter$0;
    public static CFlowCounter ajc$cflowCounter$1;

    static {
        // The counters must exist before the singleton is built. A failure here is kept rather
        // than thrown, so the class still loads and aspectOf can report the cause.
        ajc$preClinit();
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            // Remembered so aspectOf can attach it to the NoAspectBoundException instead of the
            // failure being lost.
            ajc$initFailureCause = e;
        }
    }

    public TomcatHttpRequestBodyAspect () {
        super();
    }

    /**
     * Adds the wrapper field and body accessors to every Tomcat Request, so the request itself
     * owns the recorded body.
     */
    @ajcDeclareParents(targetTypePattern = "org.apache.catalina.connector.Request", parentTypes = "com.velrerix.insight.bootstrap.generic.body.RequestBodyHolder", isExtends = false)
    void ajc$declare_parents_1() {}

    /**
     * Lets each CoyoteInputStream keep a reference back to the request whose body it reads.
     */
    @ajcDeclareParents(targetTypePattern = "org.apache.catalina.connector.CoyoteInputStream", parentTypes = "com.velrerix.insight.bootstrap.generic.body.HasRequestBodyHolder", isExtends = false)
    void ajc$declare_parents_2() {}

    /**
     * Same back-reference as for CoyoteInputStream, for character reads through CoyoteReader.
     */
    @ajcDeclareParents(targetTypePattern = "org.apache.catalina.connector.CoyoteReader", parentTypes = "com.velrerix.insight.bootstrap.generic.body.HasRequestBodyHolder", isExtends = false)
    void ajc$declare_parents_3() {}

    /*
     * Hold the wrapper used to record the received message body
     */
    public static void ajc$interFieldInit$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(RequestBodyHolder ajc$this_) {
        // Every Request starts with no wrapper, so body queries stay empty until an input stream
        // or reader is obtained.
        ajc$this_.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(null);
    }

    public static RequestBodyWrapper ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(RequestBodyHolder holder) {
        return holder.ajc$interFieldGet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper();
    }

    public static void ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(RequestBodyHolder holder,
            RequestBodyWrapper wrapper) {
        holder.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(wrapper);
    }

    // The holder is known to be a Request from the pointcuts.
    public static String ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$getInsightBodyContent(RequestBodyHolder ajc$this_) {
        // A null wrapper means collection never started or insightReset ran; the content is then
        // null rather than an empty string.
        RequestBodyWrapper wrapper = (RequestBodyWrapper) ajc$this_.getInsightBodyWrapper();
        if (wrapper != null) {
            // The cast holds because the RequestBodyHolder parent is declared only on
            // org.apache.catalina.connector.Request, which is an HttpServletRequest.
            HttpServletRequest request = (HttpServletRequest) ajc$this_;
            return wrapper.getInsightContent(request);
        }

        return null;
    }

    public static String ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$getInsightBodyContent(RequestBodyHolder ajc$this_) {
        return ajc$this_.getInsightBodyContent();
    }

    public static int ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$getInsightTotalBytes(RequestBodyHolder ajc$this_) {
        BodyWrapper wrapper = ajc$this_.getInsightBodyWrapper();
        // A result of -1 means no wrapper was ever attached, for example because collectBody
        // declined this request. This keeps it distinct from a body that was tracked but had 0
        // bytes.
        return (wrapper == null) ? -1 : wrapper.getTotalBytes();
    }
        
    public static int ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$getInsightTotalBytes(RequestBodyHolder ajc$this_) {
        return ajc$this_.getInsightTotalBytes();
    }
        
    public static void ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$insightReset(RequestBodyHolder ajc$this_) {
        // Reset only drops the wrapper. Afterwards getInsightBodyContent returns null and
        // getInsightTotalBytes returns -1 until new wrappers are attached.
        ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$setInsightBodyWrapper(ajc$this_,
                null);
    }

    public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$insightReset(RequestBodyHolder ajc$this_) {
        ajc$this_.insightReset();
    }

    public static void ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$setInsightBodyWrapper(RequestBodyHolder ajc$this_,
            BodyWrapper wrapper) {
        // Only RequestBodyWrapper instances may be stored on a request. Any other BodyWrapper
        // fails here with a ClassCastException.
        ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(ajc$this_,
                (RequestBodyWrapper) wrapper);
    }

    public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$setInsightBodyWrapper(RequestBodyHolder ajc$this_,
            BodyWrapper wrapper) {
        ajc$this_.setInsightBodyWrapper(wrapper);
    }

    public static BodyWrapper ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$getInsightBodyWrapper(RequestBodyHolder ajc$this_) {
        return ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$__wrapper(ajc$this_);
    }

    public static BodyWrapper ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_RequestBodyHolder$getInsightBodyWrapper(RequestBodyHolder ajc$this_) {
        return ajc$this_.getInsightBodyWrapper();
    }

    /*
     * Mixin prepared to hold a reference to the Coyote Request object.
     */
    public static void ajc$interFieldInit$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(HasRequestBodyHolder ajc$this_) {
        // A stream or reader starts unlinked from its Request; storing reads does nothing for it
        // until initWrappers links them.
        ajc$this_.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(null);
    }
        
    public static RequestBodyHolder ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(HasRequestBodyHolder holder) {
        return holder.ajc$interFieldGet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder();
    }
        
    public static void ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(HasRequestBodyHolder holder,
            RequestBodyHolder value) {
        holder.ajc$interFieldSet$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(value);
    }

    public static BodyHolder ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$getInsightBodyHolder(HasRequestBodyHolder ajc$this_) {
        return ajc$interFieldGetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(ajc$this_);
    }

    public static BodyHolder ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$getInsightBodyHolder(HasRequestBodyHolder ajc$this_) {
        return ajc$this_.getInsightBodyHolder();
    }

    public static void ajc$interMethod$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$setInsightBodyHolder(HasRequestBodyHolder ajc$this_,
            BodyHolder holder) {
        // The stream and reader mixins accept only a RequestBodyHolder; any other BodyHolder fails
        // this cast.
        ajc$interFieldSetDispatch$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$__holder(ajc$this_,
                (RequestBodyHolder)holder);
    }

    public static void ajc$interMethodDispatch1$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$com_velrerix_insight_bootstrap_generic_body_HasRequestBodyHolder$setInsightBodyHolder(HasRequestBodyHolder ajc$this_,
            BodyHolder holder) {
        ajc$this_.setInsightBodyHolder(holder);
    }
    
    protected AbstractHttpBodyCollectManager getManager() {
        return manager;
    }

    // Get the body via raw streams.

    @Pointcut(argNames="request",
            value="(execution(public javax.servlet.ServletInputStream org.apache.catalina.connector.Request.getInputStream())"
            + " && (target(request) && if(void java.lang.Object.if_())))")
    void getInputStreamExecution(Request request) {}

    @Pointcut(argNames="request",
            value="(execution(public javax.servlet.ServletInputStream org.apache.catalina.connector.Request.createInputStream())"
            + " && (target(request) && if(void java.lang.Object.if_())))")
    void createInputStreamExecution(Request request) {}

    //
    // org.apache.catalina.connector.Request.getReader()
    //

    // Get the character version of the body.
    @Pointcut(argNames="request",
            value="(execution(public java.io.BufferedReader org.apache.catalina.connector.Request.getReader())"
            + " && (target(request) && if(void java.lang.Object.if_())))")
    void getReaderExecution(Request request) {}

    // Construct a wrapper for collecting the body data.

    @AfterReturning(pointcut="(getInputStreamExecution(request) || createInputStreamExecution(request))",
            argNames="request,sis", returning="sis")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$1$291465b7(Request request, ServletInputStream sis) {
        // Both the public getter and createInputStream are advised, so the returned stream is
        // linked to its request whichever path produced it.
        initWrappers((RequestBodyHolder) request, sis);
    }

    // Construct a wrapper for collecting the body data.

    @AfterReturning(pointcut="getReaderExecution(request)", argNames="request,reader", returning="reader")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$2$245ec323(Request request, BufferedReader reader) {
        // The reader gets the same linkage as the stream, so character reads are collected into
        // the request's wrapper.
        initWrappers((RequestBodyHolder) request, reader);
    }

	//
    // org.apache.catalina.connector.CoyoteInputStream
    //

    @Pointcut(argNames="cis",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.read())"
            + " && (target(cis) && !cflowbelow(allStreamMethods())))")
    void read(CoyoteInputStream cis) {}

    @Pointcut(argNames="cis,b",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.read(byte[]))"
                + " && (target(cis) && (args(b) && !cflowbelow(allStreamMethods()))))")
    void readArray(CoyoteInputStream cis, byte[] b) {}

    @Pointcut(argNames="cis,b,off,len",
            value="(execution(public int org.apache.catalina.connector.CoyoteInputStream.read(byte[], int, int))"
                + " && (target(cis) && (args(b, off, len) && !cflowbelow(allStreamMethods()))))")
    void readArrayOffsetLength(CoyoteInputStream cis, byte[] b, int off, int len) {}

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

    @Pointcut(argNames="reader,cb",
            value="(execution(public int org.apache.catalina.connector.CoyoteReader.read(char[]))"
                + " && (target(reader) && (args(cb) && !cflowbelow(allReaderMethods()))))")
    void readArrayReader(CoyoteReader reader, char[] cb) {}

    @Pointcut(argNames="reader,cb,off,len",
            value="(execution(public int org.apache.catalina.connector.CoyoteReader.read(char[], int, int))"
                + " && (target(reader) && (args(cb, off, len) && !cflowbelow(allReaderMethods()))))")
    void readArrayOffsetLengthReader(CoyoteReader reader, char[] cb, int off, int len) {}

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
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$3$ba93794e(CoyoteInputStream cis, int read) {
        // The cast goes through Object because CoyoteInputStream is not declared as a
        // HasBodyHolder in its own source. It gains that type only through the declared parent, so
        // a direct cast would be rejected at compile time.
        storeInWrapper((HasBodyHolder) (Object) cis, read);
    }

    // Hook both readLine and read into this. They both take a byte array and offset and length.
    @AfterReturning(pointcut="(readArrayOffsetLength(cis, b, off, len) || readLine(cis, b, off, len))", argNames="cis,b,off,len,read", returning="read")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$4$6ae022d7(CoyoteInputStream cis, byte[] b, int off, int len, int read) {
        // readLine is joined with read(byte[],int,int) because both take the same byte-array
        // arguments, so a single advice stores the bytes they return.
        storeInWrapper((HasBodyHolder) (Object) cis, b, read);
    }

    @AfterReturning(pointcut="readArray(cis, b)", argNames="cis,b,read", returning="read")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$5$89297d03(CoyoteInputStream cis, byte[] b, int read) {
        storeInWrapper((HasBodyHolder) (Object) cis, b, read);
    }

	// CoyoteReader advice

	@AfterReturning(pointcut="readReader(reader)", argNames="reader,read", returning="read")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$6$575f4f97(CoyoteReader reader, int read) {
        // A single-char read returns the character code or -1. That is why it goes to the
        // char-specific store rather than the byte one used for streams.
        storeCharInWrapper((HasBodyHolder) (Object) reader, read);
    }

    @AfterReturning(pointcut="readArrayReader(reader, cb)", argNames="reader,cb,read", returning="read")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$7$12c0a1b1(CoyoteReader reader, char[] cb, int read) {
        storeInWrapper((HasBodyHolder) (Object) reader, cb, read);
    }

    @AfterReturning(pointcut="readArrayOffsetLengthReader(reader, cb, off, len)",
                    argNames="reader,cb,off,len,read", returning="read")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$8$6e344864(CoyoteReader reader, char[] cb, int off, int len, int read) {
        storeInWrapper((HasBodyHolder) (Object) reader, cb, read);
    }

	@AfterReturning(pointcut="readLineReader(reader)", argNames="reader,line", returning="line")
    public void ajc$afterReturning$com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect$9$356945ab(CoyoteReader reader, String line) {
        // Whole lines from readLine are stored as strings rather than as character arrays.
        storeInWrapper((HasBodyHolder) (Object) reader, line);
    }

    //
    // Runtime tests deciding whether the body is collected.
    //
    public static final boolean ajc$if$2d75d615(Request request) {
        // Evaluated on every getInputStream, createInputStream and getReader execution. When it
        // returns false, no wrappers are attached and later reads on that request are not
        // recorded.
        return manager.collectBody(request);
    }

    public static final boolean ajc$if$fe2a199(Request request) {
        return manager.collectBody(request);
    }

    public static final boolean ajc$if$2ac53561(Request request) {
        return manager.collectBody(request);
    }

    public static TomcatHttpRequestBodyAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            // The instance is null only when creation in ajc$postClinit failed. Callers get the
            // original cause rather than a bare null.
            throw new NoAspectBoundException("com_velrerix_insight_bootstrap_tomcat_TomcatHttpRequestBodyAspect",
                    ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        // Reports whether the singleton was created; unlike aspectOf, this never throws.
        if (ajc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void ajc$postClinit() {
        // Runs once during class initialisation, after the cflow counters exist.
        ajc$perSingletonInstance = new TomcatHttpRequestBodyAspect();
    }

    private static void ajc$preClinit() {
        ajc$cflowCounter$1 = new CFlowCounter();
        ajc$cflowCounter$0 = new CFlowCounter();
    }
}
