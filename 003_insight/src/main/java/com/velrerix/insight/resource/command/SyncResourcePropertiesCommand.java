/*
 * Carries a resource key together with that resource's ResourceProperties as a command of type
 * RESOURCES_DUP. The ServerName constructor derives both the command key and the properties' own
 * key from the same server name, then delegates to the key/properties constructor. Two commands
 * are equal only when both the key and the properties match, and the hash combines both parts.
 */
package com.velrerix.insight.resource.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;
import java.util.Map;

public class SyncResourcePropertiesCommand implements Command, Serializable {
	private static final long serialVersionUID = -7443361988655273225L;
	private ResourceKey resourceKey;
    private ResourceProperties resourceProperties;

    /**
     * Leaves the key and properties null until their setters assign them.
     */
    SyncResourcePropertiesCommand () {
        super();
    }

	/* (non-Javadoc)
	 * @see com.velrerix.insight.command.Command#getCommandType()
	 */
	public CommandType getCommandType() {
	    return CommandType.RESOURCES_DUP;
	}

    public SyncResourcePropertiesCommand (ServerName serverName, Map<String, ? extends ResourceProperties.PropertyValue> props) {
        // makeKey is called once for the command and once for the properties, so both hold keys
        // made from the same server name. The raw Map cast lets the wildcard-typed map reach the
        // ResourceProperties constructor.
        this(serverName.makeKey(), new ResourceProperties(serverName.makeKey(), (Map) props));
    }

    public SyncResourcePropertiesCommand (ResourceKey key, ResourceProperties props) {
        this.resourceKey = key;
        this.resourceProperties = props;
    }

    public ResourceKey getResourceKey () {
        return resourceKey;
    }

    public ResourceProperties getResourceProperties () {
        return resourceProperties;
    }

    /**
     * Returns the simple class name, for example "SyncResourcePropertiesCommand", which is
     * separate from getCommandType.
     */
    public String getType () {
        return getClass().getSimpleName();
    }

    void setResourceKey (ResourceKey key) {
        this.resourceKey = key;
    }

    void setResourceProperties (ResourceProperties props) {
        this.resourceProperties = props;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Sums the two part hashes. Equal commands have equal parts and therefore equal sums, and
        // integer overflow simply wraps around.
        return ObjectUtil.hashCode(getResourceKey()) + ObjectUtil.hashCode(getResourceProperties());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;

        // no need for type match since already checked
        SyncResourcePropertiesCommand   other = (SyncResourcePropertiesCommand) obj;
        return ObjectUtil.typedEquals(getResourceKey(), other.getResourceKey())
                    && ObjectUtil.typedEquals(getResourceProperties(), other.getResourceProperties())
                    ;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
		// Shows only the properties, not the resource key.
		return getClass().getSimpleName() + "[" + getResourceProperties() + "]";
	}
}
