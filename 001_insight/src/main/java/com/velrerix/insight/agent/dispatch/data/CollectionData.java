package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.server.ServerNameCarrier;

import java.io.Serializable;

/**
 * Serves as the common interface for all collected data
 */
public interface CollectionData extends Serializable, ServerNameCarrier {
	/**
	 * @return The server label (if any)
	 */
	String getServerLabel ();

	/**
	 * @return The {@link System#currentTimeMillis()} timestamp of
	 * the data collection
	 */
	long getTimestamp ();
}
