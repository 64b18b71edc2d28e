/*
 * Bundles several serializable messages into one message for a single server, label and timestamp.
 * setMessages keeps the contents to a non-empty, null-free list with no nested aggregation, stored
 * as an unmodifiable copy. The static aggregate factories decide whether wrapping is needed. A
 * single message is returned as is, or unwrapped if it is a one-message aggregation. Several
 * messages are flattened one level, which is enough because an aggregation can never contain
 * another. Equality adds a comparison of the message lists to the server-name check.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringFormatterUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Used to aggregate multiple messages in a single message
 */
public class AggregatedCollectionData extends AbstractCollectionData {
	private static final long serialVersionUID = 7791279502116654984L;
	/**
	 * Unmodifiable copy set by setMessages; stays null only after the package-private no-argument
	 * constructor until setMessages runs.
	 */
	private List<Serializable> _msgs;
	public AggregatedCollectionData (ServerName name, String label, Serializable ... msgs) throws IllegalArgumentException {
		// A null or empty array becomes an empty list, so setMessages then rejects it with
		// IllegalArgumentException.
		this(name, label, ((msgs != null) && (msgs.length > 0)) ? Arrays.asList(msgs) : Collections.<Serializable>emptyList());
	}

	public AggregatedCollectionData (ServerName name, String label, Collection<? extends Serializable> msgs) throws IllegalArgumentException {
		this(name, label, System.currentTimeMillis(), msgs);
	}

	public AggregatedCollectionData (ServerName name, String label, long timestamp, Collection<? extends Serializable> msgs) throws IllegalArgumentException {
		super(name, label, timestamp);
		// Runs after the base constructor, so a null name fails with IllegalStateException before
		// the messages are examined.
		setMessages(msgs);
	}

	AggregatedCollectionData () {
		super();
	}
	
	public List<Serializable> getMessages () {
		return _msgs;
	}
	
	void setMessages (Collection<? extends Serializable> msgs) {
		if (ListUtil.size(msgs) <= 0) {
			throw new IllegalArgumentException("No agggregated messages");
		}
		// The first null element or nested aggregation fails the whole call, leaving any previous
		// message list in place.
		for (Serializable data : msgs) {
			if (data == null) {
				throw new IllegalArgumentException("Sparse aggregation not allowed");
			}
			
			if (data instanceof AggregatedCollectionData) {
				throw new IllegalArgumentException("Recursive aggregation not allowed: " + data);
			}
		}

		// Copying first means later changes to the caller's collection do not show here, and the
		// wrapper stops callers of getMessages from modifying it.
		_msgs = Collections.unmodifiableList(new ArrayList<Serializable>(msgs));
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		// Adds the message count to the server hash; for example, a server hash h with 3 messages
		// gives h + 3.
		return super.hashCode() + ListUtil.size(getMessages());
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#isEquivalent(com.velrerix.insight.agent.dispatch.data.AbstractCollectionData)
	 */
	@Override
	protected boolean isEquivalent(AbstractCollectionData other) {
		// Note: assume same type but be on the safe side
		if (!(other instanceof AggregatedCollectionData)) {
			return false;
		}
		
		AggregatedCollectionData amsg=(AggregatedCollectionData) other;
		// Needs the same server and matching message lists via ListUtil.compareCollections; label
		// and timestamp are ignored.
		return super.isEquivalent(other)
		    && ListUtil.compareCollections(getMessages(), amsg.getMessages())
		    ;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#toString()
	 */
	@Override
	public String toString() {
		Collection<? extends Serializable> msgs=getMessages();
		String supStr=super.toString();
		// Starting capacity only, about 64 characters plus a line separator per message; the
		// builder grows if the text is longer.
		StringBuilder sb=new StringBuilder(supStr.length() + 8 + (ListUtil.size(msgs) * (64 + StringFormatterUtils.EOL.length())));
		sb.append(supStr)
		  .append(";messages=[")
		  .append(StringFormatterUtils.EOL)
		  ;
		for (Serializable m : msgs) {
			sb.append('\t').append(m).append(StringFormatterUtils.EOL);
		}
		
		return sb.toString();
	}

	/**
	 * With one message, name and label are unused. aggregate(n, l, x) returns x, and aggregate(n,
	 * l, agg[y]) returns y. Two or more go to the collection overload.
	 */
	public static Serializable aggregate (ServerName name, String label, Serializable ... msgs) {
		if (ArrayUtil.length(msgs) <= 0) {
			throw new IllegalArgumentException("aggregate(" + name + ")[" + label + "] no messages to aggregate");
		} else if (msgs.length == 1) {
			// no use in creating an aggregation for a single message...
			Serializable msgValue=msgs[0];
			if (msgValue instanceof AggregatedCollectionData) {
				List<? extends Serializable> msgsList=((AggregatedCollectionData) msgValue).getMessages();
				if (ListUtil.size(msgsList) == 1) {
					return msgsList.get(0);
				}
			}
				
			// if not an aggregation then rather return the value itself
			return msgValue;
		} else {
			return aggregate(name, label, Arrays.asList(msgs));
		}
	}

	/**
	 * Example with several messages: [a, agg[b, c], d] flattens to [a, b, c, d] and is wrapped in
	 * a new aggregation stamped with the current time. A null element is copied into the list, and
	 * the constructor then rejects it as sparse.
	 */
	public static Serializable aggregate (ServerName name, String label, Collection<? extends Serializable> msgs) {
		if (ListUtil.size(msgs) <= 0) {
			throw new IllegalArgumentException("aggregate(" + name + ")[" + label + "] no messages to aggregate");
		} else if (msgs.size() == 1) {
			// no use in creating an aggregation for a single message...
			Serializable msgValue=ListUtil.getFirstMember(msgs);
			if (msgValue instanceof AggregatedCollectionData) {
				List<? extends Serializable> msgsList=((AggregatedCollectionData) msgValue).getMessages();
				if (ListUtil.size(msgsList) == 1) {
					return msgsList.get(0);
				}
			}
				
			// if not an aggregation then rather return the value itself
			return msgValue;
		} else {
			// Sized to the input count; the list grows when flattened aggregations add more
			// entries.
			List<Serializable> effectiveList=new ArrayList<Serializable>(msgs.size());
			for (Serializable msg : msgs) {
				if (msg instanceof AggregatedCollectionData) {
					effectiveList.addAll(((AggregatedCollectionData) msg).getMessages());
				} else {
					effectiveList.add(msg);
				}
			}
			
			if (effectiveList.size() == 1) {
				return effectiveList.get(0);
			} else {
				return new AggregatedCollectionData(name, label, effectiveList);
			}
		}
	}
}
