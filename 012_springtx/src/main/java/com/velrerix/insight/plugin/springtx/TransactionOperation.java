/*
 * Holds the settings of one transaction, captured when it begins, along with its final Committed
 * or RolledBack outcome, which is set when the collector records the exit value. The label
 * shortens the transaction name. The string getters turn Spring's numeric propagation and
 * isolation constants into readable names.
 */
package com.velrerix.insight.plugin.springtx;

import com.velrerix.insight.intercept.operation.BasicOperation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.util.StringUtil;

import org.springframework.transaction.TransactionDefinition;

/**
 *  Available metrics:
 *  <ul>
 *  <li>Name</li>
 *  <li>Propagation</li>
 *  <li>Isolation level</li>
 *  <li>Read only flag</li>
 *  <li>Timeout</li>
 * </ul>
 */
public class TransactionOperation extends BasicOperation {
    /**
     * Longest name part shown in the label; longer parts are cut down by chopTailAndEllipsify.
     */
    public static final int MAX_TX_NAME_LEN = 30;
    
    public static enum Status {
        Committed, RolledBack;
    }

    private String name;
    private int propagation;
    private int isolationLevel;
    private boolean readOnly;
    private int timeout;
    /**
     * Stays null until setStatus or setReturnValue runs when the transaction exits.
     */
    private Status status;
        
    public TransactionOperation(String name, int propagation, int isolationLevel, boolean readOnly, int timeout, SourceCodeLocation scl) {
        super(scl);
        this.name = name;
        this.propagation = propagation;
        this.isolationLevel = isolationLevel;
        this.readOnly = readOnly;
        this.timeout = timeout;
    }
    
    /**
     * A null name, which happens when the definition carries none, gives plain "Transaction".
     * Otherwise the shortened name is bracketed, e.g. "Transaction [Service.save]" for
     * "com.acme.Service.save" when that part fits in 30 chars.
     */
    public String getLabel() {
        if (name == null) {
            return "Transaction";
        }
        else {
            return new StringBuilder("Transaction [").append(truncateTxName(name, MAX_TX_NAME_LEN)).append("]").toString();
        }
    }
    
    /**  Find the last 2 packages in name and returns a shortened name. */
    String truncateTxName(String txName, int maxChars) {
        // Gets the helper's index of the second '.' counted from the tail, or -1 when the name has
        // fewer dots. In the -1 case the whole name is only capped and ellipsified.
        final int packageIdx = StringUtil.indexOfNthCharFromTail(txName, '.', 2);
        if (packageIdx == -1) {
            return StringUtil.chopTailAndEllipsify(txName, maxChars);
        }
        
        // Keeps the text after that dot, the last two dot-separated segments, before capping it at
        // maxChars.
        String chopped = txName.substring(packageIdx + 1);
        return StringUtil.chopTailAndEllipsify(chopped, maxChars);
    }
    
    void setName(String name) {
        this.name = name;
    }
    
    public OperationType getType() {
        // Resolves the TRANSACTION type by name on each call.
        return OperationType.valueOf("TRANSACTION");
    }

    public String getName() {
        return name;
    }

    public int getPropagation() {
        return propagation;
    }
    
    /**
     * Uses the propagation value directly as an array index, so the array order must match
     * Spring's PROPAGATION_ constants, REQUIRED = 0 through NESTED = 6.
     */
    public String getPropagationAsString() {
        return propagationNames[propagation];
    }
    
    public int getIsolationLevel() {
        return isolationLevel;
    }
    
    public String getIsolationLevelAsString() {
        switch (isolationLevel) {
        case TransactionDefinition.ISOLATION_DEFAULT: return "DEFAULT";
        case TransactionDefinition.ISOLATION_READ_UNCOMMITTED: return "READ_UNCOMMITTED";
        case TransactionDefinition.ISOLATION_READ_COMMITTED: return "READ_COMMITTED";
        case TransactionDefinition.ISOLATION_REPEATABLE_READ: return "REPEATABLE_READ";
        case TransactionDefinition.ISOLATION_SERIALIZABLE: return "SERIALIZABLE";
        // Unrecognized values fall back to "DEFAULT", the same text as ISOLATION_DEFAULT.
        default :
            return "DEFAULT";
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public void setStatus(Status status) {
        this.status = status;
    }
    
    public Status getStatus() {
        return status;
    }

    @Override
    public void setReturnValue(Object returnValue) {
        // Stores the value in the base class first, then keeps it typed as Status; the cast
        // accepts only a Status or null.
        super.setReturnValue(returnValue);
        // the aspect passes the final transaction status as the return value
        setStatus((Status)returnValue);
    }
    
    private final static String[] propagationNames = new String[] {
            "REQUIRED",
            "SUPPORTS",
            "MANDATORY",
            "REQUIRES_NEW",
            "NOT_SUPPORTED",
            "NEVER",
            "NESTED",
    };
}
