/*
 * Declares a single operation for repositories whose stored data can be removed.
 */
package com.velrerix.insight.repo.application;

public interface PurgeableRepo {
	void removeStoredData();
}
