/*
 * Periodic liveness message that carries a non-negative beat counter, a runtime-state snapshot and
 * its own millisecond time, on top of the base server fields. The constructors chain down to the
 * fullest one. Both that constructor and setBeat reject negative counts. Equality and hashing
 * cover beat, time and configuration in addition to the server name.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.util.Date;

public class HeartbeatCollectionData extends AbstractCollectionData {
	private static final long serialVersionUID = -2369648476619241734L;
	private InsightAgentRuntimeState _config;
	private int _beatCount;
	/**
	 * Set to the same value as the base timestamp on construction, but setTimeStampMS and
	 * setTimestamp change them independently. Only this field takes part in equality.
	 */
	private long _timeStampMS;
	HeartbeatCollectionData () {
		super();
	}

	public HeartbeatCollectionData (ServerName serverName, String serverLabel, InsightAgentRuntimeState config) {
		// The beat starts at 0.
		this(serverName, serverLabel, config, 0);
	}

	public HeartbeatCollectionData (ServerName serverName, String serverLabel, InsightAgentRuntimeState config, int startBeat) {
		this(serverName, serverLabel, config, startBeat, System.currentTimeMillis());
	}

	public HeartbeatCollectionData (ServerName serverName, String serverLabel, InsightAgentRuntimeState config,
			int startBeat, long timeStampMS) {
		super(serverName, serverLabel, timeStampMS);

		_beatCount = startBeat;
		// A negative start beat throws IllegalStateException, while setBeat throws
		// IllegalArgumentException for the same case.
		if (startBeat < 0) {
			throw new IllegalStateException("Bad initial beat count: " + startBeat);
		}

		// A null config is accepted here, although setConfig rejects null.
		_config = config;
		_timeStampMS = timeStampMS;
	}
	
	public int getBeat () {
		return _beatCount;
	}
	
	void setBeat (int value) {
		if (value < 0) {
			throw new IllegalArgumentException("Illegal beat value: " + value);
		}
		_beatCount = value;
	}
	
	public long getTimeStampMS () {
		return _timeStampMS;
	}
	
	void setTimeStampMS (long value) {
		_timeStampMS = value;
	}
	
	public InsightAgentRuntimeState getConfig () {
		return _config;
	}

	void setConfig (InsightAgentRuntimeState value) {
		if (value == null) {
			throw new IllegalArgumentException("No configuration provided");
		}
		
		_config = value;
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Sum of the server hash, the beat, MathUtil.hashValue of the time and the config hash;
		// for example, beat 5 adds 5.
		return super.hashCode() + getBeat() + MathUtil.hashValue(getTimeStampMS())
			 + ObjectUtil.hashCode(getConfig());
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#isEquivalent(com.velrerix.insight.agent.dispatch.data.AbstractCollectionData)
	 */
	@Override
	protected boolean isEquivalent(AbstractCollectionData other) {
		if (!(other instanceof HeartbeatCollectionData)) {
			return false;
		}
		
		HeartbeatCollectionData hb=(HeartbeatCollectionData) other;
		// Equal only when server, beat, own time and config all match; the label is ignored.
		return super.isEquivalent(other)
			&& (getBeat() == hb.getBeat())
			&& (getTimeStampMS() == hb.getTimeStampMS())
			&& ObjectUtil.typedEquals(getConfig(), hb.getConfig())
			;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + ";beat=" + getBeat() + ";timestamp=" + new Date(getTimeStampMS()) + ";config=" + getConfig();
	}
}
