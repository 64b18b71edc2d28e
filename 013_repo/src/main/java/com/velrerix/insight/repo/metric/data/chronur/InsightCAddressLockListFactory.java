/*
 * Supplies a CAddressLockList as a Spring FactoryBean whose three settings are fixed when the
 * factory is built, either passed in or read from system properties. getObject hands them to a new
 * list, and because isSingleton returns true, Spring asks once and shares that list.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.chronur.lock.CAddressLockList;
import com.velrerix.insight.util.time.Time;

import org.springframework.beans.factory.FactoryBean;

/**
 * Creates a {@link CAddressLockList} instance, either with declared properties, or by reading them
 * from system properties with defaults.
 * 
 * 
 */
@InsightComponent
public class InsightCAddressLockListFactory implements FactoryBean<CAddressLockList> {
	/**
	 * Only the no-argument constructor reads these properties, for example
	 * -Dinsight.ccube.lock.lockTimeoutMillis=2000 gives Time.inMillis(2000) as the lock timeout.
	 */
	public static final String PROP_LOCK_TIMEOUT_MILLIS = "insight.ccube.lock.lockTimeoutMillis";
	public static final String PROP_CLEAR_TIMEOUT_MILLIS = "insight.ccube.lock.clearTimeoutMillis";
	public static final String PROP_ACCESSES_PER_CLEAR = "insight.ccube.lock.accessesPerClear";
	public static final long DEFAULT_LOCK_TIMEOUT_MILLIS = 5000;
	public static final long DEFAULT_CLEAR_TIMEOUT_MILLIS = 5000;
	public static final long DEFAULT_ACCESSES_PER_CLEAR = 500;

	private Time lockTimeout, clearTimeout;
	private int accessesPerClear;

	public InsightCAddressLockListFactory() {
		// Properties are read once per factory instance. A missing one falls back to its default,
		// and a non-numeric one makes parseLong or parseInt throw NumberFormatException, so the
		// bean cannot be created.
		this(Time.inMillis(Long.parseLong(System.getProperty(PROP_LOCK_TIMEOUT_MILLIS, "" + DEFAULT_LOCK_TIMEOUT_MILLIS))),
				Time.inMillis(Long.parseLong(System.getProperty(PROP_CLEAR_TIMEOUT_MILLIS, "" + DEFAULT_CLEAR_TIMEOUT_MILLIS))), Integer
						.parseInt(System.getProperty(PROP_ACCESSES_PER_CLEAR, "" + DEFAULT_ACCESSES_PER_CLEAR)));
	}

	public InsightCAddressLockListFactory(Time lockTimeout, Time clearTimeout, int accessesPerClear) {
		this.lockTimeout = lockTimeout;
		this.clearTimeout = clearTimeout;
		this.accessesPerClear = accessesPerClear;
	}

	@Override
	public CAddressLockList getObject() throws Exception {
		// Builds a fresh list on every call; sharing comes from isSingleton, not from this method.
		return new CAddressLockList(lockTimeout, clearTimeout, accessesPerClear);
	}

	@Override
	public Class<?> getObjectType() {
		return CAddressLockList.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
}
