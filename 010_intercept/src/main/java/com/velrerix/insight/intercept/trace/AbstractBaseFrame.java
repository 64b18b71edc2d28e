/*
 * Stores a frame's operation and serializes it inside a WrappedOperation, with a version long
 * written first. When reading, a mismatched version throws, and an operation whose class cannot be
 * loaded stays wrapped until getOperation succeeds in unwrapping it.
 */
package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.WrappedOperation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class AbstractBaseFrame implements Frame {
    private transient Operation operation;

    private static final long serialVersionUID = 4962959278227553812L;

    public synchronized Operation getOperation() {
        // Extraction is retried on every call while the operation is still wrapped; if it fails,
        // the wrapper itself is returned.
        if (operation instanceof WrappedOperation) {
            try {
                operation = ((WrappedOperation) operation).extractOriginalOperation();
            } catch (ClassNotFoundException e) {
                // nothing, DO NOT re-throw
            } catch (IOException e) {
                // nothing, DO NOT re-throw
            }
        } 
        return operation;
    }

    public synchronized void setOperation(Operation operation) {
        this.operation = operation;
    }

    private void writeObject(ObjectOutputStream in) throws IOException, ClassNotFoundException {
        // The version must precede the default fields, because readObject reads it first.
        in.writeLong(serialVersionUID);
        in.defaultWriteObject();
        WrappedOperation uo = new WrappedOperation(operation);
        in.writeObject(uo);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        long version = in.readLong();
        if (version == serialVersionUID) {
            in.defaultReadObject();
            WrappedOperation ou = (WrappedOperation) in.readObject();
            try {
                operation = ou.extractOriginalOperation();
            } catch (ClassNotFoundException cnfe) {
                // The class is not loadable here, so the wrapper is kept and getOperation can
                // retry later.
                operation = ou;
            }
        } else {
            throw new IllegalStateException("Unknown Frame Version, specialized serialization not possible");
        }
    }

}
