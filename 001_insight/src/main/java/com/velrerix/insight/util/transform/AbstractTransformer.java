/*
 * Holds the source and destination classes that every transformer built on it reports, fixed at
 * construction and never null afterwards. toString joins the concrete class name with both simple
 * type names, e.g. MyTransformer#transform(A) => B.
 */
package com.velrerix.insight.util.transform;

public abstract class AbstractTransformer<SRC,DST> implements Transformer<SRC,DST> {
	private final Class<SRC> srcClass;
	private final Class<DST> dstClass;

	protected AbstractTransformer (Class<SRC> sClass, Class<DST> dClass) {
    	// Each field is assigned inside its null check, so a null source class throws before the
    	// destination is looked at; either null aborts construction.
    	if ((null == (srcClass=sClass)) ||
    		(null == (dstClass=dClass))) {
    		throw new IllegalStateException("Missing source/destination class(es)");
    	}
    }

    /**
     * @return source entity {@link Class}
     */
    @Override
    public final Class<SRC> getSourceType () {
    	return srcClass;
    }
    
    /**
     * @return destination entity {@link Class}
     */
    @Override
    public final Class<DST> getDestinationType () {
    	return dstClass;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
    	return getClass().getSimpleName()
    		+ "#transform(" + getSourceType().getSimpleName() + ")"
    		+ " => " + getDestinationType().getSimpleName();
    }

}
