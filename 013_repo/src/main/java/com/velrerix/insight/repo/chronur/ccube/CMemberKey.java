package com.velrerix.insight.repo.chronur.ccube;

/**
 * Returns a {@link String} that uniquely identifies the member within the dimension 
 */
public interface CMemberKey {
	/**
	 * Unique only within its dimension.
	 */
	String getKey();
}
