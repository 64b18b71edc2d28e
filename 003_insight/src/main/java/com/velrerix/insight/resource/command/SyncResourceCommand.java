/*
 * Wraps one Resource as a repeatable command of type RESOURCES. Equality and hash code depend only
 * on the wrapped resource, so two commands that carry equal resources count as equal, for example
 * as keys of a hash-based collection.
 */
package com.velrerix.insight.resource.command;

import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.command.RepeatableCommand;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.ObjectUtil;

public class SyncResourceCommand implements RepeatableCommand {
	private static final long serialVersionUID = -4103877577151442748L;
	private Resource resource;

    /**
     * Leaves the resource null until setResource assigns it.
     */
    SyncResourceCommand () {
        super();
    }

	/* (non-Javadoc)
	 * @see com.velrerix.insight.command.Command#getCommandType()
	 */
	@Override
    public CommandType getCommandType() {
        return CommandType.RESOURCES;
    }

    public SyncResourceCommand (Resource res) {
        this.resource = res;
    }

    void setResource (Resource res) {
        resource = res;
    }

    public Resource getResource () {
        return resource;
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash is built from the wrapped resource alone, which keeps it consistent with
        // equals.
        return ObjectUtil.hashCode(getResource());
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
        // The exact class check means a subclass instance is never equal to a plain
        // SyncResourceCommand, even when both carry the same resource.
        if (getClass() != obj.getClass())
            return false;

        // no need for type match since already checked
        SyncResourceCommand other = (SyncResourceCommand) obj;
        
        return ObjectUtil.typedEquals(getResource(), other.getResource());
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
		return "SyncResource[" + getResource() + "]";
	}
}
