/*
 * A minimal operation whose path, label and string form are all the same stored string, with a
 * type defaulting to SIMPLE; equality and hashing use only that label, so two instances with equal
 * paths but different types compare equal.
 */
package com.velrerix.insight.intercept.operation;

public class SimpleOperation extends Operation implements PathBasedOperation {
    private static final long serialVersionUID = 7650269972049418918L;
    private final String label;
    private final OperationType type;
    
    public SimpleOperation(String path) {
        this(path, OperationType.SIMPLE);
    }
    
    public SimpleOperation(String path, OperationType type) {
        label = path;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return label;
    }

    public String toString() {
    	return label;
    }

	@Override
	public OperationType getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
	    return getLabel() == null ? 0 : getLabel().hashCode();
	}
	
	/**
	 * The exact class check means a subclass instance never equals a SimpleOperation, and a null
	 * label only equals another null label.
	 */
	public boolean equals(Object o) {
	    if ((o == null) || (getClass() != o.getClass())) {
	        return false;
	    }
	    
	    SimpleOperation other = (SimpleOperation) o;
	    return other.getLabel() == null ? getLabel() == null : other.getLabel().equals(getLabel());
	}
    
}
