package com.velrerix.insight.repo.persist;

/**
 * Holds a lock on a key within a named lock list until the current transaction completes.
 */
public interface LockManager {

    public void lockUntilTransactionHasCompleted(String lockListName, Object lockKey);

}
