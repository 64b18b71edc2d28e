package com.velrerix.insight.trace.command.v18;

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
 * {@link Command} to store a trace together with its tags, resource keys,
 * errors and response time.
 */
public class StoreTraceCommandV18 implements Command {
    private static final long serialVersionUID = 8380914502552209896L;
    private TraceInterface trace;
    /**
     * Holds every resource key in the trace, the end point key among them. There is no separate
     * end point field.
     */
    private Set<ResourceKey> resourceKeys;
    private List<TraceError> errors;
    private Set<TraceTag> tags;
    private DataPoint responseTime;

    /**
     * Package-private; the fields are filled in later through the package-private setters.
     */
    StoreTraceCommandV18() {
        // for internal use
    }

    /*
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        // Reports TRACES, unlike the UNKNOWN type of StoreTraceCommand.
        return CommandType.TRACES;
    }

    /**
     * Creates an instance of {@code StoreTraceCommandV18} with the given {@link TraceInterface}.
     * 
     * @param traceValue The {@link TraceInterface} implementation
     * @param traceTags The {@link TraceTag} tags to store
     * @param resources The {@link ResourceKey} contained in this trace including the end point resource key
     * @param errorsList The {@link TraceError} error messages
     * @param responseDataPoint The {@link DataPoint} response time for the end point
     */
    public StoreTraceCommandV18(final TraceInterface traceValue,
                             final Set<TraceTag> traceTags,
                             final Set<ResourceKey> resources,
                             final List<TraceError> errorsList,
                             final DataPoint responseDataPoint) {
        // Keeps references to the given collections, not copies, so later changes to them show
        // through the getters.
        trace = traceValue;
        tags = traceTags;
        resourceKeys = resources;
        errors = errorsList;
        responseTime = responseDataPoint;
    }

    /**
     * Retrieves the stored {@link TraceInterface} result.
     * 
     * @return the {@link Trace} object
     */
    public Trace getTrace() {
        // Tolerates a missing trace by returning null. Otherwise asTrace does the conversion
        // instead of a cast that could throw.
        return trace == null ? null : trace.asTrace();
    }

    /**
     * Retrieves the stored {@link TraceError} messages.
     * 
     * @return the collection of {@link TraceError} messages
     */
    public List<TraceError> getErrors() {
        return errors;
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
    
    /**
     * Retrieves the set of {@link ResourceKey}s contained in this trace
     * @return The resource keys found in this trace
     */
    public Set<ResourceKey> getResourceKeys() {
		return resourceKeys;
	}

	/**
	 * For internal use when reconstructing the command - set the set of resource keys in this trace
	 * @param resourceKeys The resource keys found in this trace
	 */
	void setResourceKeys(Set<ResourceKey> resourceKeys) {
		this.resourceKeys = resourceKeys;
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
    void setErrors(List<TraceError> errorsList) {
        errors = errorsList;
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
    void setResponseTime(DataPoint responseDataPoint) {
        responseTime = responseDataPoint;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only the sizes of the resource keys, errors and tags enter the hash, not their contents.
        return ObjectUtil.hashCode(getReponseTime())
                + ObjectUtil.hashCode(getTrace())
                + ListUtil.size(getResourceKeys())
                + ListUtil.size(getErrors())
                + ListUtil.size(getTags());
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
        StoreTraceCommandV18 other = (StoreTraceCommandV18) obj;
        // All five fields are compared. The traces are compared as the Trace values returned by
        // asTrace.
        return ObjectUtil.typedEquals(getReponseTime(), other.getReponseTime())
                && ObjectUtil.typedEquals(getTrace(), other.getTrace())
                && ListUtil.compareCollections(getResourceKeys(), other.getResourceKeys())
                && ListUtil.compareCollections(getTags(), other.getTags())
                && ListUtil.compareCollections(getErrors(), other.getErrors());
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reads the field directly, so the raw TraceInterface or null is printed without calling
        // asTrace.
        return "StoreTrace[trace=" + trace + "]";
    }

    /**
     * {@code true} if this command holds a trace
     * @return {@code true} if a trace was set
     */
    public boolean hasTrace() {
        // Tests the field itself, so no asTrace conversion takes place.
        return trace != null;
    }
}
