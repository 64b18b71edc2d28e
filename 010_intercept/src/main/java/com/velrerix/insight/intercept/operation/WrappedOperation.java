package com.velrerix.insight.intercept.operation;

import com.velrerix.insight.intercept.LazyConstructor;
import com.velrerix.insight.util.CustomObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Is used for unknown operations. The {@link WrappedOperation#originalBytes} member
 * contains the serialized bytes of the original unknown operation
 */
public class WrappedOperation extends Operation {
	private final String originalOperationLabel;
	private final OperationType originalOperationType;
	private final SourceCodeLocation scl;
    private final byte[] originalBytes;
    private static final long serialVersionUID = 2771371527130413483L;

	/**
	 * @param originalOperation the original operation - its label, type, source code location
	 * and serialized bytes are extracted
	 */
	public WrappedOperation(Operation originalOperation) {
		// Each helper accepts null, so a null operation yields null label, type, location and
		// bytes.
		this(getOperationLabel(originalOperation), getOperationType(originalOperation), 
		     getSourceCodeLocation(originalOperation),
		     operationToBytes(originalOperation));
	}

	public WrappedOperation(String originalOperationLabel, OperationType originalOperationType, 
                               SourceCodeLocation scl, byte[] originalOpBytes)
	{
		this.originalOperationLabel = originalOperationLabel;
		this.originalOperationType = originalOperationType;
		this.scl = scl;
		// Copied so later changes to the caller's array do not alter the stored bytes.
		if (originalOpBytes != null) {
			this.originalBytes = new byte[originalOpBytes.length];
			System.arraycopy(originalOpBytes, 0, this.originalBytes, 0, originalOpBytes.length);
		} else {
			this.originalBytes = null;
		}
	}

	/**
	 * @return a label indicating that this operation is unknown. <u>For concrete label of the 
	 * operation being wrapped look at {@link #getOriginalOperationLabel()}</u> 
	 */
	@Override
	public String getLabel() {
		return "Unknown Operation: "+originalOperationLabel;
	}

	@Override
	public OperationType getType() {
		// Looked up by name on each call; this always reports the wrapper type, never the type of
		// the wrapped operation.
		return OperationType.valueOf("WRAPPED");
	}

	/**
	 * @return the original label of the wrapped operation - may be &lt;null&gt;
	 */
	public String getOriginalOperationLabel() {
		return originalOperationLabel;
	}

    /**
     * @return The {@link OperationType} of the <u>wrapped</u> operation - may also
     * be &lt;null&gt;
     * @see #getType()
     */
	public OperationType getOriginalOperationType() {
		return originalOperationType;
	}

    /**
     * @return The {@link SourceCodeLocation} associated with the original operation
     * 
     */
	public SourceCodeLocation getSourceCodeLocation()
	{
		return scl;
	}
	
	/**
	 * @return an array with the serialized original operation bytes -
     * may be &lt;null&gt;
     * @see #extractOriginalOperation() 
	 */
	public byte[] getOriginalBytes() {
        if (originalBytes == null) {
            return null;
        }

        // Returns a copy so callers cannot modify the stored bytes.
        byte[] retBytes = new byte[originalBytes.length];
        System.arraycopy(originalBytes, 0, retBytes, 0, originalBytes.length);
        return retBytes;
	}
	
	public static String getOperationLabel(Operation op) {
		if (op != null) {
			return op.getLabel();
		}
		
		return null;
	}
	public static OperationType getOperationType(Operation op) {
		if (op != null) {
			return op.getType();
		}
		
		return null;
	}
	
	public static SourceCodeLocation getSourceCodeLocation(Operation op)
	{
		// Only a BasicOperation carries a source location; any other operation yields null.
		if(op != null && op instanceof BasicOperation)
		{
			return ((BasicOperation) op).getSourceCodeLocation();
		}
		return null;
	}

	/**
	 * @param op The operation to serialize - may be <code>null</code>/not serializable
	 * @return An array of bytes representing the serialized operation, or <code>null</code>
	 * if unable to serialize it
	 */
    @SuppressWarnings("resource")
	public static byte[] operationToBytes(Operation op) {
        byte[] opBytes = null;
        // Finalizing first fills lazily derived fields whose transient sources are not written to
        // the stream.
        if (op != null) {
            // make sure operation is finalized before serializing
            if (op instanceof LazyConstructor) 
                ((LazyConstructor) op).finalizeConstruction();

            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                try {
                    oos.writeObject(op);
                } finally {
                    // Closing flushes the object stream's buffer into bos, so the array is read
                    // only afterwards.
                    oos.close();
                    bos.close();
                }
                
                opBytes = bos.toByteArray();
            } catch(IOException e) {
                // Also covers operations that are not serializable; callers receive null instead
                // of an exception.
                opBytes = null;
            } 
        }
        
        return opBytes;
    }

    /**
     * @return The original {@link Operation} - if there are no original serialized bytes
     * (i.e., {@link #getOriginalBytes()} returns {@code null}) the method returns &lt;this&gt;
     * @throws ClassNotFoundException If cannot <code>readObject</code> due to not knowing the class
     * @throws IOException If an I/O error occurs
     * @see #getOriginalBytes()
     */
    public Operation extractOriginalOperation() throws ClassNotFoundException, IOException {
    	// Without bytes there is nothing to rebuild, so the wrapper is returned in place of the
    	// original.
    	if(this.originalBytes==null)
    	{
    		return this;
    	}
        
    	Operation operation = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(originalBytes);
        // The calling thread's context class loader resolves classes that were unknown when the
        // operation was wrapped.
        @SuppressWarnings("resource")
		ObjectInputStream ois = new CustomObjectInputStream(bis, new ClassLoader[] { Thread.currentThread().getContextClassLoader() });

        try {
            // A ClassCastException propagates if the bytes do not hold an Operation.
            operation = (Operation) ois.readObject();
        } finally {
            ois.close();
            bis.close();
        }
        
        return operation;
    }
}
