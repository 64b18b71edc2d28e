/*
 * Base for operations that record a formatted return value, a thrown exception and a source
 * location. The exception is held as a Throwable and turned into a string lazily, on the first
 * getException call or when the object is serialized, because writeReplace calls getException
 * first. Only the string survives serialization.
 */
package com.velrerix.insight.intercept.operation;

import com.velrerix.insight.util.StringFormatterUtils;
import com.velrerix.insight.util.StringUtil;

import java.io.ObjectStreamException;

public abstract class BasicOperation extends Operation {
    private String returnValue;
    private String exceptionString;
    private boolean hasReturnValue;
    private boolean convertedExceptionToString;

    // Keep track of the exception. 
    // We will convert it to a string when we are ready to look at it (getException())
    // or when we serialize it (@see writeReplace), whichever comes first.
    private transient Throwable exception;
    
    private SourceCodeLocation scl;

    public BasicOperation(SourceCodeLocation scl) {
        this.scl = scl;
    }
    
    public String getReturnValue() {
        // A return value that was never set reads as "void"; once setReturnValue runs, even with
        // null, the formatted value is returned instead.
        if (! hasReturnValue) {
            return "void";
        }
        return returnValue;
    }

    public String getException() {
        // Once converted, the cached string is returned, so a later setException no longer changes
        // the result.
        if(convertedExceptionToString)
            return exceptionString;
        if(exception != null) {
            exceptionString = StringUtil.throwableToString(exception); 
            convertedExceptionToString  = true;
        }
        return exceptionString;
    }
    
    public void setReturnValue(Object valueAsObject) {
        returnValue = StringFormatterUtils.formatObject(valueAsObject);
        hasReturnValue = true;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
    
    public SourceCodeLocation getSourceCodeLocation() {
        return scl;
    }
    
    public void setSourceCodeLocation(SourceCodeLocation loc) {
        scl = loc;
    }
    
    /**
     * Forces the conversion before serialization; without it the transient exception would be lost
     * and exceptionString would stay null.
     */
    public Object writeReplace() throws ObjectStreamException {
        getException();
        return this;
    }
  
}
