/*
 * Declares named pointcuts on PlatformTransactionManager's begin, commit and rollback methods.
 * Each binds the call's argument so the advice can read the definition or status. Matching on the
 * interface method's execution covers implementing managers.
 */
package com.velrerix.insight.plugin.springtx;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

@Aspect
public class TransactionPointcuts {

    /**
     * Binds only the definition; the advice receives the resulting status through its returning
     * clause.
     */
    @Pointcut(value = "(execution(* org.springframework.transaction.PlatformTransactionManager.getTransaction(org.springframework.transaction.TransactionDefinition)) && args(txDefinition))", argNames = "txDefinition")
    public void transactionBegin(TransactionDefinition txDefinition) { };
    
    @Pointcut(value = "(execution(* org.springframework.transaction.PlatformTransactionManager.rollback(org.springframework.transaction.TransactionStatus)) && args(txStatus))", argNames = "txStatus")
    public void transactionRollback(TransactionStatus txStatus) { };
    
    /**
     * Commit and rollback bind the status passed in, which the advice checks with isNewTransaction
     * and isCompleted.
     */
    @Pointcut(value = "(execution(* org.springframework.transaction.PlatformTransactionManager.commit(org.springframework.transaction.TransactionStatus)) && args(txStatus))", argNames = "txStatus")
    public void transactionCommit(TransactionStatus txStatus) { };
    
    @Pointcut(value = "(execution(@org.springframework.transaction.annotation.Transactional * *(..)) || execution(* @org.springframework.transaction.annotation.Transactional *.*(..)))", argNames = "")
    public void transactionalExecution() { };

}
