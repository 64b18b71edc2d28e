package com.velrerix.insight.util.transform;

/**
 * Transforms an entity into another instance of the same class
 */
public interface EntityTransformer<E> extends Transformer<E,E> {
	/**
	 * Usually equal to both getSourceType() and getDestinationType().
	 */
	Class<E> getEntityClass();
}
