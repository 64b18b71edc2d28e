package com.velrerix.insight.trace.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.util.List;
import java.util.Set;

/**
 * Reports CommandType.UNKNOWN, whereas StoreTraceCommandV18 and ProcessTraceCommand report TRACES.
 */
@Deprecated
public class StoreTraceCommand implements Command {
    private static final long serialVersionUID = 6298208471832272133L;
    private TraceInterface trace;
    private ResourceKey endPointKey;
    private List<TraceError> errors;
    private Set<TraceTag> tags;
    private DataPoint responseTime;

    /**
     * Package-private; the fields are filled in later through the package-private setters.
     */
    StoreTraceCommand() {
        // for internal use
    }

    /*
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        return CommandType.UNKNOWN;
    }

    /**
     * Creates an instance of {@code StoreTraceCommand} with the given {@link TraceInterface}.
     * 
     * @param traceValue The {@link TraceInterface} implementation
     * @param traceTags The {@link TraceTag} tags to store
     * @param endPointResourceKey The {@link ResourceKey} for the end point
     * @param traceErrors The {@link TraceError} error messages
     * @param responseTimeValue The {@link DataPoint} response time for the end point
     */
    public StoreTraceCommand(final TraceInterface traceValue,
                             final Set<TraceTag> traceTags,
                             final ResourceKey endPointResourceKey,
                             final List<TraceError> traceErrors,
                             final DataPoint responseTimeValue) {
        // Keeps references to the given set and list, not copies, so later changes to them show
        // through the getters.
        trace = traceValue;
        tags = traceTags;
        endPointKey = endPointResourceKey;
        errors = traceErrors;
        responseTime = responseTimeValue;
    }

    /**
     * Retrieves the stored {@link Trace} result.
     * 
     * @return the {@link Trace} object
     */
    public Trace getTrace() {
        // A null trace also fails this test, so a command without a trace throws
        // IllegalStateException here. hashCode, equals and toString all call getTrace and throw in
        // the same cases.
        if (trace instanceof Trace) {
            return (Trace) trace;
        }
        throw new IllegalStateException("There should only be one implementation "
                + "of TraceInterface and the classloaders for the object and "
                + "Trace class should be the same!");
    };

    /**
     * Retrieves the stored {@link TraceError} messages.
     * 
     * @return the collection of {@link TraceError} messages
     */
    public List<TraceError> getErrors() {
        return errors;
    }

    /**
     * Retrieves the {@link ResourceKey} for a particular end point.
     * 
     * @return the {@link ResourceKey} for a particular end point
     */
    public ResourceKey getEndPointKey() {
        return endPointKey;
    }

    /**
     * Retrieves the stored {@link TraceTag} tags.
     * 
     * @return the collection of {@link TraceTag} tags
     */
    public Set<TraceTag> getTags() {
        return tags;
    }

    /**
     * Retrieves the {@link DataPoint} response time for the end point.
     * 
     * @return the {@link DataPoint} response time for the end point
     */
    public DataPoint getReponseTime() {
        return responseTime;
    }

    /*
     * Internal setter method.
     */
    void setTrace(TraceInterface traceValue) {
        trace = traceValue;
    }

    /*
     * Internal setter method.
     */
    void setEndPointKey(ResourceKey endPointResourceKey) {
        endPointKey = endPointResourceKey;
    }

    /*
     * Internal setter method.
     */
    void setErrors(List<TraceError> traceErrors) {
        errors = traceErrors;
    }

    /*
     * Internal setter method.
     */
    void setTags(Set<TraceTag> traceTags) {
        tags = traceTags;
    }

    /*
     * Internal setter method.
     */
    void setResponseTime(DataPoint responseTimeValue) {
        responseTime = responseTimeValue;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only the sizes of the error list and the tag set enter the hash. Calling getTrace makes
        // hashing throw when the trace is null or not a Trace.
        return ObjectUtil.hashCode(getEndPointKey()) + ObjectUtil.hashCode(getReponseTime())
                + ObjectUtil.hashCode(getTrace()) + ListUtil.size(getErrors()) + ListUtil.size(getTags());
    }

    /*
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        StoreTraceCommand other = (StoreTraceCommand) obj;
        // All five fields take part in the comparison. getTrace is called on both sides, so a null
        // or non-Trace trace on either side throws IllegalStateException.
        return ObjectUtil.typedEquals(getEndPointKey(), other.getEndPointKey())
                && ObjectUtil.typedEquals(getReponseTime(), other.getReponseTime())
                && ObjectUtil.typedEquals(getTrace(), other.getTrace())
                && ListUtil.compareCollections(getTags(), other.getTags())
                && ListUtil.compareCollections(getErrors(), other.getErrors());
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Goes through getTrace, so this throws whenever getTrace does.
        return "StoreTrace[trace=" + getTrace() + "]";
    }
}
