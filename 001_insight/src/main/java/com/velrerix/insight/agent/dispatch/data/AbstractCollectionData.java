/*
 * Base state shared by every collected-data message: the server name, an optional label and a
 * millisecond timestamp. Construction and setServerName reject a null server name, while the
 * no-argument constructor leaves every field unset. Equality is layered: equals filters out null,
 * identity and a differing runtime class, then delegates to isEquivalent, which subclasses
 * override to add their own fields on top of the server-name check here.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.ObjectUtil;

public abstract class AbstractCollectionData implements CollectionData {
	private static final long serialVersionUID = 3007287935143843613L;
	private ServerName _serverName;
	private String _serverLabel;
	private long _timestamp;
	/**
	 * Leaves the server name null; only the argument constructors and setServerName enforce a
	 * non-null name.
	 */
	protected AbstractCollectionData () {
		super();
	}

	protected AbstractCollectionData (ServerName serverName, String serverLabel) {
		// Stamps the data with the current wall-clock time in milliseconds.
		this(serverName, serverLabel, System.currentTimeMillis());
	}

	protected AbstractCollectionData (ServerName serverName, String serverLabel, long timestamp) {
		_serverName = serverName;
		// The label and timestamp are not checked; only a null name fails, and it fails with
		// IllegalStateException rather than IllegalArgumentException.
		if (_serverName == null) {
			throw new IllegalStateException("No server name provided");
		}

		_serverLabel = serverLabel;
		_timestamp = timestamp;
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.insight.agent.dispatch.data.CollectionData#getServer()
	 */
	@Override
	public final ServerName getServer () {
		return _serverName;
	}

	/* (non-Javadoc)
	 * @see com.velrerix.insight.agent.dispatch.data.CollectionData#getServerLabel()
	 */
	@Override
	public final String getServerLabel () {
		return _serverLabel;
	}

	/* (non-Javadoc)
	 * @see com.velrerix.insight.agent.dispatch.data.CollectionData#getTimestamp()
	 */
	@Override
	public final long getTimestamp () {
		return _timestamp;
	}

	void setServerName (ServerName name) {
		if (name == null) {
			throw new IllegalStateException("No server name provided");
		}
		_serverName = name;
	}

	void setServerLabel (String label) {
		_serverLabel = label;
	}

	void setTimestamp (long value) {
		_timestamp = value;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		// Hashes the server name only, so objects that pass equals (same class, same server)
		// always get the same base hash.
		return ObjectUtil.hashCode(getServer());
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object obj) {
		if (obj == null) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		// Requires the exact same runtime class, so two different subclasses never compare equal
		// even for the same server.
		if (getClass() != obj.getClass()) {
			return false;
		}

		return isEquivalent((AbstractCollectionData) obj);
	}
	
	protected boolean isEquivalent (AbstractCollectionData other) {
		// considered equivalent as long as they are same server name
		return (other != null) && ((this == other) || ObjectUtil.typedEquals(getServer(), other.getServer()));
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString () {
		return getClass().getSimpleName() + "[" + getServer() + "](" + getServerLabel() + ")";
	}
}
