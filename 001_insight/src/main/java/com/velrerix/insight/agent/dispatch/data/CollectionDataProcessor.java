/*
 * Lets a processor declare which data it handles, then process it.
 */
package com.velrerix.insight.agent.dispatch.data;

public interface CollectionDataProcessor {
	boolean canProcess (CollectionData data);
	void process (CollectionData data);
}
