/*
 * Keeps a TrackedAgentInfo record per server, keyed by server name, in a bounded map that evicts
 * the earliest inserted entry once the limit is passed. The resolve methods create entries on
 * demand. postToAllAgents copies the current entries under the map lock and then queues a message
 * on each one, so queuing never holds the map lock. The constructor checks both limits, and the
 * message age limit is passed to every new entry.
 */
package com.velrerix.insight.agent.dispatch.transport.impl;

import com.velrerix.insight.intercept.server.ServerName;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks incoming messages and messages publishing so that when a connection is re-established, all the un-handled
 * messages can be re-sent
 */
public class IncomingMessagesTracker {
	private final int maxTrackedAgents;
	private final long maxMessageAge;
	private final Map<String,TrackedAgentInfo>    trackedAgents;
	public IncomingMessagesTracker (int maxAgents, long maxAge) {
		maxTrackedAgents = maxAgents;
		// Fields are assigned before validation; a non-positive value throws
		// IllegalStateException, so no instance exists with either limit at zero or below.
		if (maxAgents <= 0) {
			throw new IllegalStateException("Bad max agents: " + maxAgents);
		}
		
		maxMessageAge = maxAge;
		if (maxAge <= 0L) {
			throw new IllegalStateException("Bad max age: " + maxAge);
		}
		
		// The map keeps insertion order, so the eldest entry is the first one added and lookups do
		// not refresh it. Example: with maxAgents 2, adding A, B and then C makes the size 3, so A
		// is passed to handleRemovedEntry and dropped.
		trackedAgents = new LinkedHashMap<String,TrackedAgentInfo>(maxAgents) {
				private static final long serialVersionUID = 9061687339080791071L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, TrackedAgentInfo> eldest) {
					if (size() > maxAgents) {
						handleRemovedEntry(eldest.getValue());
						return true;
					}
					
					return false;
				}
			};
	}
	
	public final int getMaxTrackedAgents() {
		return maxTrackedAgents;
	}
	
	public final int getNumCurrentTrackedAgents() {
		synchronized(trackedAgents) {
			return trackedAgents.size();
		}
	}
	
	public final long getMaxMessageAge() {
		return maxMessageAge;
	}
	
	public TrackedAgentInfo getTrackedAgentInfo (ServerName serverName) {
		return getTrackedAgentInfo(serverName.getName());
	}
	
	public TrackedAgentInfo getTrackedAgentInfo (String serverName) {
		synchronized(trackedAgents) {
			return trackedAgents.get(serverName);
		}
	}
	
	public TrackedAgentInfo resolveTrackedAgentInfo (ServerName serverName, URI encoderURI) {
		final String name=serverName.getName();
		synchronized(trackedAgents) {
			TrackedAgentInfo info=trackedAgents.get(name);
			// The encoder URI is used only when a new entry is created; an existing entry keeps
			// the URI it was created with.
			if (info == null) {
				info = new TrackedAgentInfo(serverName, encoderURI, getMaxMessageAge());
				trackedAgents.put(name, info);
			}
			
			return info;
		}
	}
	
	public TrackedAgentInfo resolveTrackedAgentInfo (String serverName, String encoderURI)
			throws URISyntaxException {
		synchronized(trackedAgents) {
			TrackedAgentInfo info=trackedAgents.get(serverName);
			if (info == null) {
				// The URI string is parsed only on a miss, so URISyntaxException can arise only
				// when a new entry would be created.
				info = new TrackedAgentInfo(ServerName.valueOf(serverName), new URI(encoderURI), getMaxMessageAge());
				trackedAgents.put(serverName, info);
			}
			
			return info;
		}
	}
	
	/**
	 * @param serverName The {@link ServerName}
	 * @return The removed {@link TrackedAgentInfo} if found
	 */
	public TrackedAgentInfo removeTrackedAgentInfo (ServerName serverName) {
		return removeTrackedAgentInfo(serverName.getName());
	}
	
	/**
	 * @param serverName The server name
	 * @return The removed {@link TrackedAgentInfo} if found
	 */
	public TrackedAgentInfo removeTrackedAgentInfo (String serverName) {
		synchronized(trackedAgents) {
			return trackedAgents.remove(serverName);
		}
	}
	
	/**
	 * Queues the message on each tracked agent's outgoing queue; publishMessage below uses the
	 * incoming queue instead.
	 */
	public List<TrackedAgentInfo> broadcastMessage (Serializable message) {
		return postToAllAgents(message, false);
	}
	
	public  List<TrackedAgentInfo> publishMessage (Serializable message) {
		return postToAllAgents(message, true);
	}
	
	protected List<TrackedAgentInfo> postToAllAgents(Serializable message, boolean incoming) {
		List<TrackedAgentInfo>	posters;
		synchronized(trackedAgents) {
			if (trackedAgents.isEmpty()) {
				return Collections.emptyList();
			}
			
			posters = new ArrayList<TrackedAgentInfo>(trackedAgents.values());
		}
		
		for (TrackedAgentInfo info : posters) {
			if (incoming) {
				// The pruned messages returned by the post calls are discarded here.
				info.postIncoming(message);
			} else {
				info.postOutgoing(message);
			}
		}
		
		return posters;
	}
	
	/**
	 * Invoked when the eldest entry is about to be evicted from the tracked agents
	 * @param entry The evicted entry
	 */
	protected void handleRemovedEntry(TrackedAgentInfo entry) {
		
	}
}
