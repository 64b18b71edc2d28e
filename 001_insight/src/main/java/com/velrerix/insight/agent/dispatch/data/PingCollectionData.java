/*
 * Diagnostic ping message carrying a free-text message and a unique identifier generated at
 * construction. Identity combines the server name with that identifier, so the message text and
 * timestamp do not affect equality.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.ObjectUtil;

import java.util.Date;
import java.util.UUID;

public class PingCollectionData extends AbstractCollectionData {
	private static final long serialVersionUID = -5563219335455329765L;
	private String _pingId;
	private String _msg;
	PingCollectionData () {
		super();
	}

	public PingCollectionData (ServerName serverName, String label, String msg) {
		// Uses the base constructor that stamps the current time.
		super(serverName, label);
		_msg = msg;
		// A fresh random UUID string per ping means two pings from the same server with the same
		// text are still unequal.
		_pingId = UUID.randomUUID().toString();
	}

	public String getPingId () {
		return _pingId;
	}
	
	void setPingId (String pingId) {
		_pingId = pingId;
	}

	public String getMessage () {
		return _msg;
	}
	
	void setMessage (String msg) {
		_msg = msg;
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Server hash plus the ping-id hash, matching the fields compared in isEquivalent.
		return super.hashCode() + ObjectUtil.hashCode(getPingId());
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#isEquivalent(com.velrerix.insight.agent.dispatch.data.AbstractCollectionData)
	 */
	@Override
	protected boolean isEquivalent(AbstractCollectionData other) {
		if (!(other instanceof PingCollectionData)) {
			return false;
		}
		
		PingCollectionData p=(PingCollectionData) other;
		// The message text is not compared; only server name and ping id decide equality.
		return super.isEquivalent(other)
			&& ObjectUtil.typedEquals(getPingId(), p.getPingId())
			;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#toString()
	 */
	@Override
	public String toString() {
		// Renders the base timestamp as a Date.
		return super.toString() + "@[" + new Date(getTimestamp()) + "]" + "(" + getPingId() +")" + ": " + getMessage();
	}
}
