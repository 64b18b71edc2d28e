package com.velrerix.insight.plugin.springtx;

import com.velrerix.metrics.collection.MetricCollectionAspectSupport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

@Aspect
public class TransactionMetricCollectionAspect extends MetricCollectionAspectSupport {

    @AfterReturning(
        pointcut = "TransactionPointcuts.transactionBegin(txDefinition)",
        returning = "txStatus",
        argNames = "txDefinition,txStatus")
    public void afterTransactionBegin(TransactionDefinition txDefinition, TransactionStatus txStatus, JoinPoint thisJoinPoint) {
        // Only a transaction that getTransaction actually started opens an operation. A call that
        // joins an existing transaction is skipped, so each operation entered is matched by
        // exactly one exit below.
        if (txStatus.isNewTransaction()) {
            getCollector().enter(createOperation(txDefinition, thisJoinPoint));
        }
    }

    @AfterReturning(pointcut = "TransactionPointcuts.transactionCommit(txStatus)", returning = "", argNames = "txStatus")
    public void afterTransactionCommit(TransactionStatus txStatus) {
        // Both checks keep enter and exit balanced. A commit on a joined transaction never exits,
        // because its begin never entered. A commit of a rollback-only transaction rolls it back.
        if (txStatus.isNewTransaction() && txStatus.isCompleted()) {
            getCollector().exitNormal(txStatus.isRollbackOnly()
                    ? TransactionOperation.Status.RolledBack : TransactionOperation.Status.Committed);
        }
    }

    @AfterThrowing(pointcut = "TransactionPointcuts.transactionCommit(txStatus)", argNames = "txStatus")
    public void afterTransactionCommitFailure(TransactionStatus txStatus) {
        // A commit that throws has not committed, e.g. when a participant marked the transaction
        // rollback-only; exiting here too keeps enter and exit balanced.
        if (txStatus.isNewTransaction() && txStatus.isCompleted()) {
            getCollector().exitNormal(TransactionOperation.Status.RolledBack);
        }
    }

    @After(value = "TransactionPointcuts.transactionRollback(txStatus)", argNames = "txStatus")
    public void afterTransactionRollback(TransactionStatus txStatus) {
        // Same balance rule as commit: only the outermost, completed rollback closes the operation
        // opened at begin.
        if (txStatus.isNewTransaction() && txStatus.isCompleted()) {
            getCollector().exitNormal(TransactionOperation.Status.RolledBack);
        }
    }

    private TransactionOperation createOperation(TransactionDefinition txDefinition, JoinPoint jp) {
        if (txDefinition == null) {     // getTransaction(null) begins with the default definition
            txDefinition = TransactionDefinition.withDefaults();
        }
        return new TransactionOperation(txDefinition.getName(), 
                                        txDefinition.getPropagationBehavior(), 
                                        txDefinition.getIsolationLevel(), 
                                        txDefinition.isReadOnly(), 
                                        txDefinition.getTimeout(),
                                        getSourceCodeLocation(jp));
    }

}
