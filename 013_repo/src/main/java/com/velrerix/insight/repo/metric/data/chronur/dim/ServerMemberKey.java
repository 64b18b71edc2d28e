/*
 * Identifies either one named server or all servers. Instances come only from the two static
 * factories, since the constructor is private.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.server.ServerName;

/**
 * A CMemberKey that represents a single server, or all servers.
 *
 */

public class ServerMemberKey extends AbstractResourceMemberKey<ServerName> {
	private ServerMemberKey(boolean isAll, ServerName name) {
		super(isAll, name);
	}
	
	/**
	 * The all-servers key sets the flag and carries a null name.
	 */
	public static ServerMemberKey allMemberKey() {
		return new ServerMemberKey(true, null);
	}
	
	/**
	 * Passes svr through unchecked with the all flag cleared.
	 */
	public static ServerMemberKey memberKey(ServerName svr) {
		return new ServerMemberKey(false, svr);
	}
}
