/*
 * Represents an endpoint of an application, independent of any server, with a resource key built
 * from the endpoint, the application name and an optional trace source. Constructors without a
 * label derive one from the names. The application key is stored so the resource can report the
 * application as its single ancestor at distance 1. The package-private no-arg constructor leaves
 * every field unset until the setters fill it.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.TraceSource;

import java.util.Collection;
import java.util.Collections;

public class ApplicationEndPointResource extends AbstractResource implements EndPointAwareResource {

    private static final long serialVersionUID = -1382743391272890118L;

    private ResourceKey applicationKey;
    private ApplicationName applicationName;
    private EndPointName endPointName;
    
    ApplicationEndPointResource() {
        super();
    }

    public ApplicationEndPointResource(ApplicationName appName, EndPointName endPoint) {
        // Label example: application "shop" and endpoint "GET /cart" give "GET /cart on shop".
        this(appName, endPoint, makeLabel(appName.getName(), endPoint.getName()), null);
    }

    public ApplicationEndPointResource(ApplicationName appName, EndPointName endPoint, TraceSource source) {
        this(appName, endPoint, makeLabel(appName.getName(), endPoint.getName()), source);
    }

    public ApplicationEndPointResource(ApplicationName appName, EndPointName endPoint, String label) {
        this(appName, endPoint, label, null);
    }
    
    public ApplicationEndPointResource(ApplicationName appName, EndPointName endPoint, String label, TraceSource source) {
        // The key is computed by the static makeKey because the super call must come first; this
        // class stores only the application key and the two names.
        super(makeKey(appName, endPoint, source), label);
        applicationKey = appName.makeKey();
        applicationName = appName;
        endPointName = endPoint;
    }

    public EndPointName getEndPointName() {
        return endPointName;
    }

	public ApplicationName getApplicationName() {
		return applicationName;
	}

	public ResourceType getType() {
		return ResourceType.APPLICATION_END_POINT;
	}
	
	public static String makeLabel(final String application, final String endPoint) {
		return endPoint + " on " + application;
	}
	
	public static ResourceKey makeKey(final ApplicationName appKey, final EndPointName endPoint) {
		return makeKey(appKey, endPoint, null);
	}

	public static ResourceKey makeKey(final ApplicationName appKey, final EndPointName endPoint, final TraceSource source) {
	    final StringBuilder buf = new StringBuilder();
	    appendObjectName("Application", appKey.getName(), buf);

	    // A null trace source adds no parameter, so a resource created without a source gets the
	    // same key as the two-argument makeKey.
	    if (!TraceSource.isNullSource(source)) {
	        appendObjectName("TraceSource", source.name(), buf);
	    }
	    
	    // Combines the APPLICATION_END_POINT type name, the endpoint's string form and the
	    // collected parameters into one key.
	    return ResourceKey.valueOf(ResourceType.APPLICATION_END_POINT.getTypeName(), endPoint.toString(), buf.toString());
	}

    @Override
    public ResourceKey getApplicationKey() {
        return applicationKey;
    }
    
    @Override
    public ResourceKey getApplicationEndPointKey() {
        return this.getKey();
    }

	void setApplicationKey(final ResourceKey appKey) {
		applicationKey = appKey;
	}

	void setApplicationName(final ApplicationName appName) {
		applicationName = appName;
	}

	void setEndPointName(final EndPointName epName) {
		endPointName = epName;
	}

    @Override
    public Collection<AncestorRelationship> getAncestors() {
        // Always exactly one ancestor: the application, at distance 1.
        return Collections.singletonList(new AncestorRelationship(getApplicationKey(), 1));
    }

    @Override
    public TraceSource getTraceSource() {
        return getTraceSourceFromResource(this);
    }
}
