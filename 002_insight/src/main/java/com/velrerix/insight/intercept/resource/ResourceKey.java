package com.velrerix.insight.intercept.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Identifies a resource as a JMX object name: {@code insight:type=T[,sub-type=S],name=N[,params]},
 * e.g. {@code insight:type=Application.Server,name=shop-host1,Application=shop,Server=host1}.
 * The params name the resources this one belongs to ("Application", "Server", "EndPoint" ...).
 */
public class ResourceKey implements Serializable {
    private static final long serialVersionUID = -3150929716011779582L;
    public static final String DOMAIN = "insight";
    /**
     * Null keys sort first. Other keys follow ObjectName.compareTo, which orders by domain first.
     */
    public static final Comparator<ResourceKey> BY_OBJECT_NAME_COMPARATOR =
            Comparator.nullsFirst(Comparator.comparing(ResourceKey::getObjectName));

    private final ObjectName objectName;

    private ResourceKey(ObjectName objectName) {
        this.objectName = objectName;
    }

    /**
     * @param key a key's string form, as {@link #getKey()} gives it
     * @throws IllegalArgumentException if it is not a valid object name
     */
    public static ResourceKey valueOf(String key) {
        try {
            // A null key makes ObjectName throw NullPointerException rather than
            // IllegalArgumentException.
            return new ResourceKey(new ObjectName(key));
        } catch (MalformedObjectNameException e) {
            // Wrapped as an unchecked exception so callers need not handle the checked JMX
            // exception.
            throw new IllegalArgumentException("Bad resource key: " + key, e);
        }
    }

    public static ResourceKey valueOf(String type, String name) {
        return valueOf(type, null, name, null);
    }

    public static ResourceKey valueOf(String type, String name, String params) {
        return valueOf(type, null, name, params);
    }

    /**
     * @param params further "key=value" pairs, joined by commas, values quoted where JMX needs it - may be null
     */
    public static ResourceKey valueOf(String type, String subType, String name, String params) {
        // Type, sub-type and name go through smartQuoteObjectName, while params are appended
        // exactly as given.
        StringBuilder sb = new StringBuilder(DOMAIN).append(":type=").append(StringUtil.smartQuoteObjectName(type));
        if (subType != null) {
            sb.append(",sub-type=").append(StringUtil.smartQuoteObjectName(subType));
        }
        sb.append(",name=").append(StringUtil.smartQuoteObjectName(name));
        if (!StringUtil.isEmpty(params)) {
            sb.append(',').append(params);
        }
        // Parsed back through valueOf, so an invalid result throws IllegalArgumentException.
        return valueOf(sb.toString());
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * @return the key's string form, which {@link #valueOf(String)} reads back
     */
    public String getKey() {
        // The canonical name sorts the properties by key, so insight:type=Server,name=h1 comes
        // back as insight:name=h1,type=Server.
        return objectName.getCanonicalName();
    }

    /**
     * @return the property's value, unquoted - null if the key has no such property
     */
    public String getKeyProperty(String property) {
        String value = objectName.getKeyProperty(property);
        // Only values starting with a quote are unquoted. ObjectName.unquote also undoes backslash
        // escapes.
        return ((value != null) && value.startsWith("\"")) ? ObjectName.unquote(value) : value;
    }

    public String getType() {
        return getKeyProperty("type");
    }

    public String getSubType() {
        return getKeyProperty("sub-type");
    }

    public String getName() {
        return getKeyProperty("name");
    }

    public ApplicationName getApplicationName() {
        String name = getResourceName("Application");
        return (name == null) ? null : ApplicationName.valueOf(name);
    }

    public ServerName getServerName() {
        String name = getResourceName("Server");
        return (name == null) ? null : ServerName.valueOf(name);
    }

    public EndPointName getEndPointName() {
        String name = getResourceName("EndPoint");
        return (name == null) ? null : EndPointName.valueOf(name);
    }

    public ExternalResourceName getExternalResourceName() {
        // ExternalResourceName.valueOf maps null to null itself, so no check is needed here.
        return ExternalResourceName.valueOf(getResourceName("External"));
    }

    /**
     * @return the name of the resource of this kind that the key names: its param of that name, else the
     * key's own name when the last part of its type starts with the kind (e.g. "Application.EndPoint" for "EndPoint")
     */
    private String getResourceName(String kind) {
        String value = getKeyProperty(kind), type = getType();
        // With no EndPoint param, type=Application.EndPoint,name=checkout gives "checkout" for
        // EndPoint. A type with no dot is taken whole, so type=Server,name=h1 gives "h1" for
        // Server. The test is a prefix test, so kind "Server" also matches a type ending in
        // ServerGroup.
        return ((value == null) && type.substring(type.lastIndexOf('.') + 1).startsWith(kind)) ? getName() : value;
    }

    @Override
    public boolean equals(Object o) {
        // ObjectName equality compares canonical forms, so keys whose params are written in
        // different orders are equal.
        return (o instanceof ResourceKey) && objectName.equals(((ResourceKey) o).objectName);
    }

    @Override
    public int hashCode() {
        return objectName.hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
