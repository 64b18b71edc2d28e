package com.velrerix.insight.util;

/**
 * Implemented by objects that report the version of their format.
 */
public interface Versioned {
	/**
	 * @return Version of the object's format
	 */
	String getVersion();
}
