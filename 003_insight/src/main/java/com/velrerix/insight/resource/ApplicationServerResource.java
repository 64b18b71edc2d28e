/*
 * Models one application running on one server as a resource, keyed by both names together, with
 * the separate application and server keys as its direct ancestors. Every public constructor ends
 * in the one that takes two names and a label. The two shorter ones build that label as
 * "<application> on <server>". The private no-argument constructor and the private setters fill
 * the same fields without deriving anything.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;

import java.util.Arrays;
import java.util.Collection;

import javax.management.ObjectName;

public class ApplicationServerResource extends AbstractResource
                    implements ApplicationAwareResource, ServerAwareResource {
    private static final long serialVersionUID = -9136978454663376715L;
    /**
     * These keys are derived once from the names at construction, so the getters and getAncestors
     * return them without rebuilding.
     */
    private ResourceKey applicationKey;
    private ResourceKey serverKey;
    private ApplicationName applicationName;
    private ServerName serverName;

    private ApplicationServerResource () {
        super();
    }

    public ApplicationServerResource(ApplicationResource application, ServerResource server) {
        // Here the label comes from the two resources' own labels, not from their raw names.
        this(application.getApplicationName(), server.getServerName(),
                        makeLabel(application.getLabel(), server.getLabel()));
    }

    public ApplicationServerResource(ApplicationName application, ServerName server) {
        this(application, server, makeLabel(application.getName(), server.getName()));
    }

    public ApplicationServerResource(ApplicationName application, ServerName server, String label) {
        // The key is built from the names passed in, before the component keys are cached below.
        super(makeKey(application, server), label);
        applicationKey = application.makeKey();
        serverKey = server.makeKey();
        applicationName = application;
        serverName = server;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ApplicationAwareResource#getApplicationKey()
     */
    public ResourceKey getApplicationKey() {
        return applicationKey;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ServerAwareResource#getServerKey()
     */
    public ResourceKey getServerKey() {
        return serverKey;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ApplicationAwareResource#getApplicationName()
     */
    public ApplicationName getApplicationName() {
        return applicationName;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.resource.ServerAwareResource#getServerName()
     */
    public ServerName getServerName() {
        return serverName;
    }

    public ResourceType getType() {
        return ResourceType.APPLICATION_SERVER;
    }

    @SuppressWarnings("unused")
    private void setApplicationKey(ResourceKey applicationKey) {
        this.applicationKey = applicationKey;
    }

    @SuppressWarnings("unused")
    private void setServerKey(ResourceKey serverKey) {
        this.serverKey = serverKey;
    }

    @SuppressWarnings("unused")
    private void setApplicationName(ApplicationName applicationName) {
        this.applicationName = applicationName;
    }

    @SuppressWarnings("unused")
    private void setServerName(ServerName serverName) {
        this.serverName = serverName;
    }

    public static String makeLabel(String applicationLabel, String serverLabel) {
        // Joins the two labels: "petclinic" and "srv1" give "petclinic on srv1". Java string
        // concatenation turns a null label into the text "null".
        return applicationLabel + " on " + serverLabel;
    }

    /**
     * Creates a resource key for matching ApplicationServer-Application-Server
     * chain ancestors
     * <p>Main Resource key = Type(Application.Server)
     *                                Identifier(Application-Server)
     *                                Parameters(Application,Server)
     * <p>Ancestor = Type(Application)
     *                        Identifier(Application)
     *                        Parameters()
     * <p>Ancestor = Type(Server)
     *                        Identifier(Server)
     *                        Parameters()
     * <p>@param application The application name
     * @param server The server name
     * @return A resource key consisting of the passed elements
     */
    public static ResourceKey makeKey(ApplicationName application, ServerName server) {
        // ObjectName.quote wraps each value in quotes and escapes special characters, so a comma
        // or equals sign in a name cannot split the parameter list. For example, application
        // "petclinic" and a server whose toString is "srv1" give the identifier petclinic-srv1 and
        // the parameters Application="petclinic",Server="srv1".
        return ResourceKey.valueOf("Application.Server",
                application.getName() + "-" + server,
                "Application=" + ObjectName.quote(application.getName()) + ","
                + "Server=" + ObjectName.quote(server.toString()));
    }

    @Override
    public Collection<AncestorRelationship> getAncestors() {
        // Lists the application key first, then the server key, each with 1. Arrays.asList returns
        // a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(new AncestorRelationship(applicationKey, 1), new AncestorRelationship(serverKey, 1));
    }
}
