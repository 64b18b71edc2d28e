/*
 * Base for transformers that map an entity type onto itself: the one class given to the
 * constructor fills both the source and destination slots, and getEntityClass reads it back
 * through the source type.
 */
package com.velrerix.insight.util.transform;

public abstract class AbstractEntityTransformer<E> extends AbstractTransformer<E,E>
														implements EntityTransformer<E> {
	protected AbstractEntityTransformer (Class<E> eClass) {
		super(eClass, eClass);
	}

	/*
	 * @see com.velrerix.insight.util.transform.EntityTransformer#getEntityClass()
	 */
	@Override
	public final Class<E> getEntityClass () {
		return getSourceType();
	}
	
    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
    	return getClass().getSimpleName() + "#transform(" + getEntityClass().getSimpleName() + ")";
    }
}
