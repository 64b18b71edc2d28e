/*
 * Converts a source value into a destination value, naming both types.
 */
package com.velrerix.insight.util.transform;

public interface Transformer<SRC,DST> {
	Class<SRC> getSourceType();

	Class<DST> getDestinationType();

	DST transform(SRC src);
}
