package com.velrerix.insight.intercept.operation;

import com.velrerix.insight.intercept.LazyConstructor;
import com.velrerix.insight.util.StringFormatterUtils;
import com.velrerix.insight.util.StringUtil;

/**
 * Abstract {@link Operation} class that provides some basics like return value and
 * exception capture, {@link LazyConstructor} support and {@link #writeReplace()}/
 * {@link #readResolve()} implementation
 */
public abstract class BasicOperation extends Operation implements LazyConstructor {
    private static final long serialVersionUID = -4324290008853549731L;
    /**
     * Transient, so it is null after deserialization; readResolve installs a new lock object.
     */
    private transient Object FINALIZE_LOCK= new Object();
	private transient boolean constructionFinalized=false;
	/**
	 * Transient, so only exceptionString, which is built during finalization, survives
	 * serialization.
	 */
	private transient Throwable exception;

	// populated if the exception is not null
	private String exceptionString;
	// set once a return value has been assigned
	private boolean hasReturnValue;
    private String returnValue;
    private SourceCodeLocation scl;



	public BasicOperation(SourceCodeLocation scl) {
		this.scl = scl;
	}
	/**
	 * @return the formatted method return value or "void" if no return value was set
	 */
    public String getReturnValue() {
		// A null return value still counts as set; "void" means only that setReturnValue was never
		// called.
		if(!hasReturnValue)
		{
			return "void";
		}
		return returnValue;
	}
	
	/**
	 * @return the exception thrown while executing the method or <code>null</code> if successful
	 */
	public String getException() {
		// Finalizes first so exceptionString is built from the stored throwable before it is read.
		finalizeConstruction();
		return this.exceptionString;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue=StringFormatterUtils.formatObject(returnValue);
		hasReturnValue=true;
	}
	
	public void setException(Throwable exception)
	{
		this.exception=exception;
	}
	
	public SourceCodeLocation getSourceCodeLocation() {
		return scl;
	}
	
	/**
	 * Use this method cautiously. It is useful when converting the final object to a different type.
	 * @param loc the new source code location
	 */
	public void setSourceCodeLocation(SourceCodeLocation loc)
	{
		this.scl=loc;
	}

	@Override
	public boolean isFinalizable() {
		// synchronized to prevent ill ordering between this method and the finalizeConstruction method
		synchronized(FINALIZE_LOCK)
		{
			return !constructionFinalized;
		}
	}
	/**
	 * A thread safe implementation of the {@link LazyConstructor#finalizeConstruction()} method,
	 * which calls the internal finalization only while the operation is still finalizable
	 */
	@Override
	public void finalizeConstruction() {
		synchronized(FINALIZE_LOCK)
		{
			// Java monitors are reentrant, so taking the lock already held here cannot deadlock.
			if(!isFinalizable())
			{
				return;
			}

			finalizeConstructionInternal();
			constructionFinalized=true;
		}
	}

	protected void finalizeIfNecessary()
	{
		synchronized(FINALIZE_LOCK)
		{
			// Runs finalization at most once through this path, then marks the operation as no
			// longer finalizable.
			if(!constructionFinalized)
			{
				finalizeConstruction();
			}
			constructionFinalized=true;
		}
	}
	/**
	 * Override this method to complete any class specific construction. It is called while
	 * holding the finalize lock.
	 */
	protected void finalizeConstructionInternal() {
		if(exception != null)
		{
			exceptionString=StringUtil.throwableToString((exception));
		}
	}


	/**
	 * Finalizes the construction before the object is serialized
	 * @return this object
	 */
	protected Object  writeReplace() {
		// Transient data must be turned into serializable fields before the stream writes this
		// object.
		finalizeConstruction();
		return this;
	}
	
	protected Object readResolve()
	{
		// A deserialized copy already holds its finalized fields and has lost the transient
		// inputs, so it is marked finalized.
		FINALIZE_LOCK=new Object();
		constructionFinalized=true;
		return this;
	}
	
	
	/**
	 * Gives sub classes access to the lock used during finalization
	 * @see #finalizeConstructionInternal()
	 * @return the finalize lock
	 */
	protected Object getFinalizeLock()
	{
		return FINALIZE_LOCK;
	}
	

}
