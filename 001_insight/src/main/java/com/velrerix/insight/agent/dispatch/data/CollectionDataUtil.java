package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.server.ServerNameCarrier;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.MathUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Static helpers that read the timestamp or server name from a serialized message and order
 * messages by either one. The comparators call the getters, so any element the getters cannot
 * handle makes the comparison, and any sort using it, fail with IllegalArgumentException.
 */
public final class CollectionDataUtil {
	private CollectionDataUtil() {
		throw new UnsupportedOperationException("No instance");
	}

	public static final Comparator<Serializable>	BY_TIMESTAMP_COMPARATOR=new Comparator<Serializable>() {
			@Override
			public int compare (Serializable o1, Serializable o2) {
				// Both timestamps are read before comparing, so an unsupported element on either
				// side throws.
				long t1=getTimestamp(o1), t2=getTimestamp(o2);	// may throw exception
				return MathUtil.signOf(t1 - t2);
			}
		};
	/**
	 * Trace is tested before CollectionData. Any other type, and null (instanceof is false for
	 * null), throws IllegalArgumentException.
	 */
	public static long getTimestamp (Serializable data) {
		if (data instanceof Trace) {
			return ((Trace) data).getTimestamp();
		} else if (data instanceof CollectionData) {
			return ((CollectionData) data).getTimestamp();
		} else {
			throw new IllegalArgumentException("Unknown data type: " + data);
		}
	}
	
	public static final Comparator<Serializable>	BY_SERVER_NAME_COMPARATOR=new Comparator<Serializable>() {
			@Override
			public int compare (Serializable o1, Serializable o2) {
				ServerName n1=getServerName(o1), n2=getServerName(o2);	// may throw exception
				return ServerName.BY_NAME_COMPARATOR.compare(n1, n2);
			}
		};
	/**
	 * Accepts any ServerNameCarrier, which includes every CollectionData because that interface
	 * extends it.
	 */
	public static ServerName getServerName (Serializable data) {
		if (data instanceof ServerNameCarrier) {
			return ((ServerNameCarrier) data).getServer();
		} else {
			throw new IllegalArgumentException("Unknown data type: " + data);
		}
	}
}
