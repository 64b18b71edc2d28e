/*
 * Represents a server as a resource whose key is made from its ServerName, or whose ServerName is
 * parsed back from a given key. It has no ancestors, so ResourceUtil.getHierarchy returns only its
 * own degree-0 entry. It also keeps a last-access time in memory that is not serialized.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * {@link Resource} object corresponding to a server/container where the traces are collected.
 * NOTE: not marked {@code final}
 */
public class ServerResource extends AbstractResource implements ServerAwareResource, Serializable {
	private static final long serialVersionUID = 4058059860743401723L;
	private ServerName serverName;
	/**
	 * Transient, so after deserialization this reads 0, and getLastAccessTimestamp then replaces
	 * it with the current time on the first read.
	 */
	private transient long lastAccessTime = System.currentTimeMillis();

	ServerResource() {
	}

	public ServerResource(ServerName server) {
		this(server, server.toString());
	}

	public ServerResource(ServerName server, String label) {
		super(server.makeKey(), label);
		this.serverName = server;
	}

	public ServerResource(ResourceKey key, String label) {
		super(key, label);

		serverName = ServerName.fromResourceKey(key);
	}

	public ResourceType getType() {
		return ResourceType.SERVER;
	}

	public ServerName getServer() {
		return serverName;
	}

	/**
	 * A server resource is its own server, so the server key is simply this resource's key.
	 */
	public ResourceKey getServerKey() {
		return getKey();
	}

	void setServer(ServerName name) {
		serverName = name;
	}

	public long getLastAccessTimestamp() {
		if (0L == lastAccessTime) {
			lastAccessTime = System.currentTimeMillis();

		}
		return lastAccessTime;
	}

	public void setLastAccessTimestamp(long value) {
		lastAccessTime = value;
	}
	
	@Override
	public Collection<AncestorRelationship> getAncestors() {
		return Collections.emptySet();	// no ancestors
	}
}
