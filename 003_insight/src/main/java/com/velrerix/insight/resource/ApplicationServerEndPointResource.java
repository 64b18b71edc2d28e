/*
 * Represents one endpoint of one application on one server. The constructor derives its own key
 * and the application, application-server, application-endpoint and server keys from the same
 * names, using the factories those resource types expose. getAncestors reports the related
 * resources as parents at distance 1 or grandparents at distance 2. Labels take the form "endpoint
 * on server", and static helpers strip the server part back off a label.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplicationServerEndPointResource extends AbstractResource implements EndPointAwareResource, ApplicationServerAwareResource {

    private static final long serialVersionUID = 5216967354227019219L;

    /**
     * Shared by label building and label parsing, so changing it affects both.
     */
    public static final String ON_SEPARATOR = " on ";
    /**
     * Matching is case-insensitive and finds the last " on " in the label, because the greedy
     * first group takes all it can and the trailing class may match nothing; group 1 is everything
     * before that separator.
     */
    private static final Pattern endpointLabelPattern = Pattern.compile("(.+)(?:" + ON_SEPARATOR + "[^on]*)", Pattern.CASE_INSENSITIVE);
    private ResourceKey applicationKey;
    private ResourceKey applicationServerKey;
    private ResourceKey endPointKey;
    private ResourceKey serverKey;
    private ApplicationName applicationName;
    private ServerName serverName;
    private EndPointName endPointName;
    
    ApplicationServerEndPointResource() {
        super();
    }

    public ApplicationServerEndPointResource(ApplicationResource application, ServerResource server, ApplicationEndPointResource endpoint) {
        // Names come from the resources, but the label is built from their labels, so custom
        // display text carries through.
        this(application.getApplicationName(), server.getServer(), endpoint.getEndPointName(), makeLabel(endpoint, server), null);
    }

    public ApplicationServerEndPointResource(ApplicationResource application, ServerResource server, ApplicationEndPointResource endpoint, TraceSource source) {
        this(application.getApplicationName(), server.getServer(), endpoint.getEndPointName(), makeLabel(endpoint, server), source);
    }

    public ApplicationServerEndPointResource(ApplicationName application, ServerName server, EndPointName endPoint) {
        this(application, server, endPoint, makeLabel(endPoint, server), null);
    }

    public ApplicationServerEndPointResource(ApplicationName application, ServerName server, EndPointName endPoint, TraceSource source) {
        this(application, server, endPoint, makeLabel(endPoint, server), source);
    }

    public ApplicationServerEndPointResource(ApplicationName application, ServerName server, EndPointName endPoint, String label) {
        this(application, server, endPoint, label, null);
    }

    public ApplicationServerEndPointResource(ApplicationName application, ServerName server, EndPointName endPoint, String label, TraceSource source) {
        // The endpoint key includes the trace source while the application, application-server and
        // server keys do not, so those ancestors are shared across sources.
        super(makeKey(application, server, endPoint, source), label);
        applicationKey = application.makeKey();
        applicationServerKey = ApplicationServerResource.makeKey(application, server);
        endPointKey = ApplicationEndPointResource.makeKey(application, endPoint, source);
        serverKey = server.makeKey();
        applicationName = application;
        serverName = server;
        endPointName = endPoint;
    }

    
    @Override
    public ApplicationName getApplicationName() {
        return applicationName;
    }
    
    @Override
    public ServerName getServer() {
        return serverName;
    }
    
    @Override
    public EndPointName getEndPointName() {
        return endPointName;
    }
    

	public ResourceKey getApplicationKey() {
		return applicationKey;
	}

	@Override
	public ResourceKey getApplicationServerKey() {
		return applicationServerKey;
	}
	
	public ResourceKey getApplicationEndPointKey() {
		return endPointKey;
	}

	@Override
	public ResourceKey getServerKey() {
		return serverKey;
	}

	public ResourceType getType() {
		return ResourceType.APPLICATION_SERVER_END_POINT;
	}
	
	void setApplicationKey(final ResourceKey appKey) {
		applicationKey = appKey;
	}

	void setApplicationServerKey(final ResourceKey appServerKey) {
		applicationServerKey = appServerKey;
	}

	void setEndPointKey(final ResourceKey epKey) {
		endPointKey = epKey;
	}

	void setServerKey(final ResourceKey srvrKey) {
		serverKey = srvrKey;
	}
	
	void setApplicationName(final ApplicationName appName) {
		applicationName = appName;
	}

	void setServer(final ServerName name) {
		serverName = name;
	}

	void setEndPointName(final EndPointName epName) {
		endPointName = epName;
	}

	
	public static final ResourceKey makeKey(final ApplicationName appKey, final ServerName server, final EndPointName endPoint) {
		return makeKey(appKey, server, endPoint, null);
	}
	
	public static final ResourceKey makeKey(final ApplicationName appKey, final ServerName server, final EndPointName endPoint, final TraceSource source) {
	    final StringBuilder nameParams = new StringBuilder();
	    
	    appendObjectName("Application", appKey, nameParams);
	    // Parameters are Application, Server and, for a non-null source, TraceSource; carrying the
	    // server is what sets this key apart from the application-endpoint key.
	    appendObjectName("Server", server, nameParams);

	    if (!TraceSource.isNullSource(source)) {
	        appendObjectName("TraceSource", source.name(), nameParams);
	    }
		
		final ResourceKey key = 
	        ResourceKey.valueOf(ResourceType.APPLICATION_SERVER_END_POINT.getTypeName(), endPoint.toString(), nameParams.toString());
		return key;
	}
	
	public static final String makeLabel(final ApplicationEndPointResource endpoint, final ServerResource server) {
        return makeLabel(endpoint.getLabel(), server.getLabel());
    }
    
    public static final String makeLabel(final EndPointName endPoint, final ServerName server) {
        return makeLabel(endPoint.getName(), server.getName());
    }
    
    private static String makeLabel(String endpoint, String server) {
        // Capacity is precomputed from the three parts, and a null part is appended as empty, so
        // ("GET /x", null) gives "GET /x on ".
        int length = StringUtil.getSafeLength(endpoint) + ON_SEPARATOR.length() + StringUtil.getSafeLength(server);        
        StringBuilder builder = new StringBuilder(length)
            .append((endpoint != null) ? endpoint : "")
            .append(ON_SEPARATOR)
            .append((server != null) ? server : "");
        
        return builder.toString();
    }
    public static final String getResourceEndpointLabel(final ApplicationServerEndPointResource resource) {
        if (resource == null) {
            return null;
        }
        return getResourceEndpointLabel(resource.getLabel());
    }
    
    public static final String getResourceEndpointLabel(String label) {
        // Labels that StringUtil treats as empty are returned unchanged.
        if (StringUtil.isEmpty(label)) {
            return label;
        }

        Matcher m = endpointLabelPattern.matcher(label);
        if (m.find()) {
            // Example: "GET /cart on Shop on host1" returns "GET /cart on Shop"; a label with no "
            // on " after its first character fails to match and is returned whole.
            return m.group(1);
        }

        return label;
    }

    public String getEndpointLabel() {
        return getResourceEndpointLabel(this);
    }

    @Override
    public TraceSource getTraceSource() {
        return getTraceSourceFromResource(this);
    }

    @Override
    public Collection<AncestorRelationship> getAncestors() {
        // The endpoint and the application-server are direct parents at distance 1; the
        // application and the server sit two levels up.
        return Arrays.asList(new AncestorRelationship(endPointKey, 1), 
                             new AncestorRelationship(applicationServerKey, 1),
                             new AncestorRelationship(applicationKey, 2),
                             new AncestorRelationship(serverKey, 2));
    }

}
