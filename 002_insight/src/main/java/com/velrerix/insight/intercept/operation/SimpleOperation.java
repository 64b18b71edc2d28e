/*
 * Operation identified only by its label, which also serves as its path and string form; its type
 * is always SIMPLE.
 */
package com.velrerix.insight.intercept.operation;

public class SimpleOperation implements PathBasedOperation {
    private static final long serialVersionUID = 7650269972049418918L;
    private final String label;

    public SimpleOperation(String label) {
        this.label = label;
    }

    public String getLabel() {

        return label;
    }

    public String getPath() {
        return label;
    }

    public String toString() {
        return this.label;
    }

    public OperationType getType() {
        return OperationType.SIMPLE;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality requires the same runtime class, so a subclass instance never equals a
        // SimpleOperation. Otherwise labels are compared, with two null labels counting as equal,
        // and hashCode gives 0 for a null label to match.
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SimpleOperation otherObj = (SimpleOperation) obj;
        return otherObj.getLabel() == null? getLabel() == null:otherObj.getLabel().equals(getLabel());
    }

    @Override
    public int hashCode() {
        return getLabel() == null ? 0 : getLabel().hashCode();
    }

}
