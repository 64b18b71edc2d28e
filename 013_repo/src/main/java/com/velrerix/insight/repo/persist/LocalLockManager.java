package com.velrerix.insight.repo.persist;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.util.lock.LockList;
import com.velrerix.insight.util.time.Time;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A default lock-manager. Supports at most one lock per distinct value of <code>lockObject</code>.
 */
@InsightComponent
public class LocalLockManager implements LockManager {
	/** lock timeout, when attempting to acquire a lock on a lock object. */ 
	public static final Time LOCK_TIMEOUT = Time.inSeconds(5L); 
	
	/** The time period I wait before checking if I should clear the locks */
	public static final Time LOCK_CLEAR_TIMEOUT = Time.inSeconds(5L);
	
	/** num. accesses to each LockList before clearing unused locks */
	public static final int NUM_ACCESSES_PER_CLEAR = 100;
	
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * One LockList per list name, created lazily and shared by all callers of that name.
	 */
	private ConcurrentHashMap<String, LockList<Object>> lockLists = new ConcurrentHashMap<String, LockList<Object>>();
	/**
	 * Volatile for visibility only; the ++ is not atomic, so concurrent failures can undercount.
	 */
	private volatile int failedTxSyncs = 0;
	
	public LocalLockManager() {
		super();
	}

	void setLockList(String lockListName, LockList<Object> list) {
		lockLists.put(lockListName, list);
	}
	
	int getFailedTxSyncs() {
		return failedTxSyncs;
	}
	
	/**
	 * Blocks until lockKey is locked in the named list (LockList is built with the LOCK_TIMEOUT),
	 * then arranges release when the current transaction completes. Call this inside an active
	 * transaction.
	 */
	public void lockUntilTransactionHasCompleted (String lockListName, Object lockKey) {
		LockList<Object> locks = getLockList(lockListName);

		locks.lock(lockKey);

		boolean registeredSync = false;
		try {
			PostTxLockReleaser sync = new PostTxLockReleaser(locks, lockKey);
			
			// calling this method will register the sync on the current transaction (if it exists).
			// if no active transaction exists - it throws an exception
			TransactionSynchronizationManager.registerSynchronization(sync);
			// Reached only if registration succeeded; otherwise the lock is released below,
			// and the warning and counter below record it.
			registeredSync = true;
		} finally {
			if (!registeredSync) {	// should not happen - avoid quietly ignoring 
				log.warn("Failed to register a post-tx synchronization listener for lockKey=" + lockKey +" lockList=" + lockListName);

				failedTxSyncs++;
				locks.unlock(lockKey);
			}
		}
	}

	private LockList<Object> getLockList(String lockListName) {
		LockList<Object> locks = lockLists.get(lockListName);
		if (locks == null) {
			locks = new LockList<Object>(LOCK_TIMEOUT, LOCK_CLEAR_TIMEOUT, NUM_ACCESSES_PER_CLEAR);
			// putIfAbsent makes racing creators agree on a single list; the loser drops its
			// instance and uses the winner's.
			LockList<Object> exist = lockLists.putIfAbsent(lockListName, locks);
			if (exist != null) {
				locks = exist; // someone else registered this object
			}
		}
		
		return locks;
    }

	private static class PostTxLockReleaser implements TransactionSynchronization, Ordered {
		private final LockList<Object> locks;
		private final Object lockKey;

		public PostTxLockReleaser (LockList<Object> locksList, Object lockObject) {
			this.locks = locksList;
			this.lockKey = lockObject;
		}
		
		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#suspend()
		 */
		public void suspend() {
			// ignored - NOP
		}

		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#resume()
		 */
		public void resume() {
			// ignored - NOP
		}

		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#flush()
		 */
		public void flush() {
			// ignored - NOP
		}

		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#beforeCommit(boolean)
		 */
		public void beforeCommit(boolean readOnly) {
			// ignored - NOP
		}

		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#beforeCompletion()
		 */
		public void beforeCompletion() {
			// ignored - NOP
		}

		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#afterCommit()
		 */
		public void afterCommit() {
			// ignored - NOP
		}

		/* (non-Javadoc)
		 * @see org.springframework.transaction.support.TransactionSynchronization#afterCompletion(int)
		 */
		public void afterCompletion(int status) {
			// Runs on commit and on rollback alike, so the lock is always freed once the
			// transaction ends.
			locks.unlock(lockKey);
		}

		/* (non-Javadoc)
		 * @see org.springframework.core.Ordered#getOrder()
		 */
		public int getOrder() {
			// Higher order values run later, so this releases the lock after lower-ordered
			// synchronizations.
			return 1000;	// I want to run after most other syncs
		}
	}
}
