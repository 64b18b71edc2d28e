package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.DefaultEndPointAnalyzer;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.management.ObjectName;

/**
 * External resource (such as a database) used by one endpoint of one application on one server.
 */
public class EndpointApplicationServerExternalResource
            extends AbstractResource
            implements ExternalResourceAwareResource {
    private static final long serialVersionUID = -1419493587048541605L;
    public final static String EXTERNAL_HOST_KEY = "ExternalHost";
    public final static String EXTERNAL_PORT_KEY = "ExternalPort";
    public final static String EXTERNAL_VENDOR = "ExternalVendor";
    public final static String EXTERNAL_IS_INCOMING = "ExternalIsIncoming";
    public final static String EXTERNAL_DESTINATION = "ExternalDestination";
    public final static String EXTERNAL_PARENT = "ExternalParent";
    public final static String EXTERNAL_IS_PARENT = "ExternalIsParent";

    private ExternalResourceName externalName;
    private String externalType;

    private ApplicationName appName;
    private ServerName srvName;
    private ResourceKey appKey;
    private ResourceKey serverKey;
    private ResourceKey endpointKey;
    private EndPointName endpointName;
    private ResourceKey applicationServerKey;
    private ResourceKey applicationServerEndPointKey;
    private ResourceKey applicationEndPointKey;
    private String vendor;
    private String host;
    private int port;
    private String color;
    private boolean incoming;
    private ResourceKey destination;
    private ExternalResourceName parentName;
    private boolean parent;
    private TraceSource traceSource;
    /**
     * The frames that use the resource in the trace analysed - none once the resource has been sent
     */
    private transient Collection<Frame> externalFrames;

    private EndpointApplicationServerExternalResource () {
        super();
    }

    /*
     * @param endpointName The end point name - if null the default end point is used for the keys
     * @param appName The APPLICATION Name
     * @param srvName The SERVER Name
     * @param externalName The EXTERNAL ResourceName
     * @param externalResourceType The String representing the externalResourceType of this
     *        independent external resource (i.e. it <U>may</U> match the External Resource name)
     * @param vendor The vendor exposing this resource - may be {@code null}/empty
     * @param label The label
     * @param host The external host
     * @param port The external port
     */
    public EndpointApplicationServerExternalResource (
            EndPointName endpointName, ApplicationName appName, ServerName srvName,
            ExternalResourceName externalName, String externalResourceType,
            String vendor, String label, String host, int port) {
        this(endpointName, appName, srvName, externalName, externalResourceType, vendor, label, host, port, null, false, null);
    }

    public EndpointApplicationServerExternalResource (
            EndPointName endpointName, ApplicationName appName, ServerName srvName,
            ExternalResourceName externalName, String externalResourceType,
            String vendor, String label, String host, int port,
            String color, boolean isIncoming, ResourceKey destination) {
        this(endpointName, appName, srvName, externalName, externalResourceType, vendor, label, host, port,
             color, isIncoming, destination, null, false, null, null);
    }

    /*
     * @param color The color given to the request sent to the resource - may be null
     * @param isIncoming Whether the resource called the application
     * @param destination The key of the end point that served the request sent to the resource - may be null
     * @param parentResourceName The name of the resource that groups this one - may be null
     * @param isParent Whether the resource only groups others
     * @param frame The frame that used the resource - may be null
     * @param traceSource The source of the trace in which the resource was used - may be null
     */
    public EndpointApplicationServerExternalResource (
            EndPointName endpointName, ApplicationName appName, ServerName srvName,
            ExternalResourceName externalName, String externalResourceType,
            String vendor, String label, String host, int port,
            String color, boolean isIncoming, ResourceKey destination,
            ExternalResourceName parentResourceName, boolean isParent, Frame frame, TraceSource traceSource) {
        // The key is built from the raw endpoint name; makeKey substitutes the default endpoint
        // itself when it is null.
        super(makeKey(endpointName, appName, srvName, externalName, externalResourceType, vendor, host, Integer.toString(port),
                      isIncoming, destination, parentResourceName, isParent), label);
        this.color = color;
        this.incoming = isIncoming;
        this.destination = destination;
        this.parentName = parentResourceName;
        this.parent = isParent;
        this.traceSource = traceSource;
        this.externalFrames = new ArrayList<Frame>();
        if (frame != null)
            externalFrames.add(frame);
        this.externalName = externalName;
        this.vendor = vendor;
        this.host = host;
        this.port = port;
        // The field keeps the name as passed, so getEndPointName may return null even though the
        // keys use the default endpoint.
        this.endpointName = endpointName;
        this.appName = appName;
        this.srvName = srvName;
        externalType = externalResourceType;
        appKey = appName.makeKey();
        serverKey = srvName.makeKey();
        // From here the local parameter holds the default, so the derived keys below never see
        // null.
        if (endpointName==null)
        	endpointName = DefaultEndPointAnalyzer.DEFAULT_ENDPOINT;
        this.endpointKey = endpointName.makeKey();
        applicationEndPointKey = ApplicationEndPointResource.makeKey(appName, endpointName, traceSource);
        applicationServerKey = ApplicationServerResource.makeKey(appName, srvName);
        applicationServerEndPointKey = ApplicationServerEndPointResource.makeKey(appName, srvName, endpointName, traceSource);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * @return The {@link ExternalResourceName}
     */
    public ExternalResourceName getExternalName() {
        return externalName;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ApplicationAwareResource#getApplicationName()
     */
    public ApplicationName getApplicationName() {
        return appName;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ApplicationAwareResource#getApplicationKey()
     */
    public ResourceKey getApplicationKey() {
        return appKey;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ServerAwareResource#getServerKey()
     */
    public ResourceKey getServerKey() {
        return serverKey;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ServerAwareResource#getServerName()
     */
    public ServerName getServerName() {
        return srvName;
    }


    /*
     * @see com.velrerix.insight.resource.Resource#getType()
     */
    public ResourceType getType() {
        return ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE;
    }

    public String getExternalType() {
		return externalType;
	}

    public String getColor() {
        return color;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * @return The key of the end point that served the request sent to the resource - null if not known
     */
    public ResourceKey getDestination() {
        return destination;
    }

    public ExternalResourceName getParent() {
        return parentName;
    }

    public boolean isParent() {
        return parent;
    }

    @Override
    public TraceSource getTraceSource() {
        return traceSource;
    }

    public Collection<Frame> getExternalFrames() {
        return externalFrames;
    }

    public void addExternalFrames(Collection<? extends Frame> frames) {
        if (frames != null)
            externalFrames.addAll(frames);
    }

	/* (non-Javadoc)
     * @see com.velrerix.insight.resource.EndPointAwareResource#getEndPointName()
     */
    public EndPointName getEndPointName() {
        return endpointName;
    }

    public ResourceKey getEndPointKey() {
    	return endpointKey;
    }

    public ResourceKey getApplicationServerKey() {
		return applicationServerKey;
	}

    public ResourceKey getApplicationServerEndPointKey() {
		return applicationServerEndPointKey;
	}

    /**
     * Creates a resource key for an external resource used by an end point
     * of an application on a server.
     * <p>Resource key = Type(APPLICATION_SERVER_EXTERNAL_RESOURCE)
     *                   [externalType]
     *                   Identifier(external resource name or UNKNOWN)
     *                   Parameters(EndPoint,Application,Server,ExternalHost,ExternalPort,ExternalVendor)
     * <p>@param endPointName The endpoint name - if null the default end point is used
     * @param appName The application name
     * @param srvName The server name
     * @param name The external resource name
     * @param externalType The String representing the externalResourceType of this
     *        independent external resource (i.e. it <U>may</U> match the External
     *        Resource name)
     * @param vendor The vendor exposing this resource - may be {@code null}
     * @param externalHost The external host - may be {@code null}
     * @param externalPort The external port - used only if a host is given
     * @return A resource key consisting of the passed elements
     */
    public static ResourceKey makeKey(EndPointName endPointName,
    				ApplicationName appName, ServerName srvName,
    				ExternalResourceName name, String externalType,
    				String vendor, String externalHost, String externalPort) {
    	// Optional parameters are appended after EndPoint, Application and Server in a fixed
    	// order, so identical inputs give identical keys.
    	String extraParams = "";
    	if (externalHost!=null) {
    		// The port is included only alongside a host; without a host it is dropped even when
    		// given.
    		extraParams += "," + EXTERNAL_HOST_KEY + "=" + ObjectName.quote(externalHost);
    		if (externalPort!=null) {
    			extraParams += "," + EXTERNAL_PORT_KEY + "=" + ObjectName.quote(externalPort);
    		}
    	}
    	if (vendor!=null) {
    		extraParams += "," + EXTERNAL_VENDOR + "=" + ObjectName.quote(vendor);
    	}
    	if (endPointName==null)
    		endPointName = DefaultEndPointAnalyzer.DEFAULT_ENDPOINT;
    	// With a type, the key gains an extra element between the type name and the identifier;
    	// without one, the type is omitted entirely.
    	if (externalType!=null) {
    		return ResourceKey.valueOf(
    				ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE.getTypeName(),
    				externalType,
    				name==null?"UNKNOWN":name.toString(),
    				"EndPoint=" + ObjectName.quote(endPointName.getName())
    				+",Application=" + ObjectName.quote(appName.getName())
    				+",Server=" + ObjectName.quote(srvName.getName())
    				+extraParams
    				);
    	}
        return ResourceKey.valueOf(
        			ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE.getTypeName(),
        			name==null?"UNKNOWN":name.toString(),
        			"EndPoint=" + ObjectName.quote(endPointName.getName())
        			+",Application=" + ObjectName.quote(appName.getName())
        			+",Server=" + ObjectName.quote(srvName.getName())
        			+extraParams
        			);
    }

    /**
     * The key of {@link #makeKey(EndPointName, ApplicationName, ServerName, ExternalResourceName, String, String, String, String)}
     * followed by what tells the resource's place in the topology: {@link #EXTERNAL_IS_INCOMING} and
     * {@link #EXTERNAL_IS_PARENT} when set, the {@link #EXTERNAL_DESTINATION} key and the {@link #EXTERNAL_PARENT}
     * name when given.
     */
    public static ResourceKey makeKey(EndPointName endPointName,
                    ApplicationName appName, ServerName srvName,
                    ExternalResourceName name, String externalType,
                    String vendor, String externalHost, String externalPort,
                    boolean isIncoming, ResourceKey destination, ExternalResourceName parentName, boolean isParent) {
        StringBuilder key = new StringBuilder(makeKey(endPointName, appName, srvName, name, externalType, vendor, externalHost, externalPort).getKey());
        if (isIncoming)
            appendObjectName(EXTERNAL_IS_INCOMING, Boolean.TRUE, key);
        if (destination != null)
            appendObjectName(EXTERNAL_DESTINATION, destination.getKey(), key);
        if (parentName != null)
            appendObjectName(EXTERNAL_PARENT, parentName, key);
        if (isParent)
            appendObjectName(EXTERNAL_IS_PARENT, Boolean.TRUE, key);
        return ResourceKey.valueOf(key.toString());
    }

    /**
     * @return The key of the destination end point that the given external resource key holds - null if none
     */
    public static ResourceKey makeDestinationKey(ResourceKey key) {
        String destination = key.getKeyProperty(EXTERNAL_DESTINATION);
        return (destination == null) ? null : ResourceKey.valueOf(destination);
    }

    public static ResourceKey makeDestinationKey(String application, String server, String endPoint) {
        return makeDestinationKey(application, server, endPoint, null);
    }

    /**
     * @return The key of the application-server end point that served a request sent to an external
     * resource - null unless all three names are known
     */
    public static ResourceKey makeDestinationKey(String application, String server, String endPoint, TraceSource source) {
        if (StringUtil.isEmpty(application) || StringUtil.isEmpty(server) || StringUtil.isEmpty(endPoint))
            return null;
        return ApplicationServerEndPointResource.makeKey(ApplicationName.valueOf(application), ServerName.valueOf(server),
                                                         EndPointName.valueOf(endPoint), source);
    }

    /*
     * @see com.velrerix.insight.resource.Resource#getAncestors()
     */
    @Override
    public Collection<AncestorRelationship> getAncestors() {
        // Distances count up the hierarchy: application-server-endpoint 1, application-server 2,
        // then endpoint, application and server 3.
        return Arrays.asList(
                new AncestorRelationship(applicationServerEndPointKey, 1),
                new AncestorRelationship(applicationServerKey, 2),
                new AncestorRelationship(endpointKey, 3),
                new AncestorRelationship(appKey, 3),
                new AncestorRelationship(serverKey, 3)
            );
    }

    public ResourceKey getApplicationEndPointKey() {
        return applicationEndPointKey;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ExternalResourceAwareResource#getExternalResourceKey()
     */
    public ResourceKey getExternalResourceKey() {
        return getKey();
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ExternalResourceAwareResource#getExternalResourceName()
     */
    public ExternalResourceName getExternalResourceName() {
        return externalName;
    }
}
