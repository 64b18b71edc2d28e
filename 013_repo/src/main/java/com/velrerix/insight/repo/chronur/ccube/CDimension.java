/*
 * A cube dimension identified by its key, with its members looked up by key.
 */
package com.velrerix.insight.repo.chronur.ccube;

public interface CDimension {
	CDimensionKey getKey();

	CMember getMemberByKey(CMemberKey key);
}
