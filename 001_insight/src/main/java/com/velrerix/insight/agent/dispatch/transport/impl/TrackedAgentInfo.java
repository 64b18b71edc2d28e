/*
 * Holds two time-bounded message queues per server, plus encoding objects that are created lazily.
 * The encoder factory is looked up from DispatcherContext by URI when first needed, unless one was
 * supplied. The encoder and the decoder are each built from it once, and all three share the
 * encoderURI monitor. Posting to either queue first drops messages whose age has reached the
 * maximum, then appends. Draining takes and clears the whole queue atomically under that queue's
 * own monitor.
 */
package com.velrerix.insight.agent.dispatch.transport.impl;

import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.data.CollectionDataUtil;
import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.intercept.server.ServerName;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps track of incoming and outgoing messages for an agent, along with
 * the encoder and decoder instances used for it.
 */
public class TrackedAgentInfo {
	private final ServerName		serverName;
	private final URI				encoderURI;
	private final long				maxMessageAge;
	private EncoderFactory			factory;
	private Encoder					encoder;
	private Decoder					decoder;
	/**
	 * Each queue is guarded by its own monitor, so incoming and outgoing traffic do not block each
	 * other.
	 */
	private final Collection<Serializable>	incoming=new LinkedList<Serializable>(),
											outgoing=new LinkedList<Serializable>();

	public TrackedAgentInfo (ServerName name, EncoderFactory encoderFactory, long maxAge) {
		this(name, encoderFactory.getEncoderURI(), maxAge);
		// With the supplied factory set, getEncoderFactory never has to look one up for this
		// instance.
		factory = encoderFactory;
	}
	
	public TrackedAgentInfo (ServerName name, URI encoderURIValue, long maxAge) {
		serverName = name;
		// Fields are assigned before the checks; a null name, a null URI or a non-positive age
		// throws IllegalStateException.
		if (name == null) {
			throw new IllegalStateException("No server name specified");
		}
		
		maxMessageAge = maxAge;
		if (maxAge <= 0L) {
			throw new IllegalStateException("Bad max age: " + maxAge);
		}
		
		encoderURI = encoderURIValue;
		if (encoderURIValue == null) {
			throw new IllegalStateException("No encoder URI");
		}
	}

	public final ServerName getServerName() {
		return serverName;
	}
	
	public final URI getEncoderURI() {
		return encoderURI;
	}
	
	public final long getMaxMessageAge() {
		return maxMessageAge;
	}
	
	public int getIncomingQueueSize() {
		synchronized(incoming) {
			return incoming.size();
		}
	}
	
	public int getOutgoingQueueSize() {
		synchronized(outgoing) {
			return outgoing.size();
		}
	}
	
	public Encoder getEncoder () throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Locking on the final encoderURI lets the nested getEncoderFactory call re-enter the same
		// monitor, because Java monitors are reentrant.
		synchronized(encoderURI) {
			if (encoder == null) {
				final EncoderFactory	encFactory=getEncoderFactory();
				encoder = encFactory.createEncoder();
			}
			
			return encoder;
		}
	}
	
	public Decoder getDecoder () throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		synchronized(encoderURI) {
			if (decoder == null) {
				final EncoderFactory	encFactory=getEncoderFactory();
				decoder = encFactory.createDecoder();
			}
			
			return decoder;
		}
	}
	
	public EncoderFactory getEncoderFactory () throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		synchronized(encoderURI) {
			if (factory == null) {
				// An exception from the lookup propagates and leaves factory null, so the next
				// call tries again.
				factory = DispatcherContext.getEncoderFactory(encoderURI);
			}
			
			return factory;
		}
	}
	
	public Collection<Serializable> postIncoming (Serializable message) {
		return postMessage(message, incoming);
	}
	
	public List<Serializable> drainIncoming() {
		return drainQueue(incoming);
	}
	
	public Collection<Serializable> postOutgoing (Serializable message) {
		return postMessage(message, outgoing);
	}
	
	public List<Serializable> drainOutgoing() {
		return drainQueue(outgoing);
	}
	
	protected List<Serializable> drainQueue (final Collection<? extends Serializable> queue) {
		synchronized(queue) {
			if (queue.isEmpty()) {
				return Collections.emptyList();
			}
			
			// Copying and clearing under the same lock means a message posted concurrently is
			// either returned here or left for the next drain.
			List<Serializable>	messages=new ArrayList<Serializable>(queue);
			queue.clear();
			
			return messages;
		}
	}
	
	protected Collection<Serializable> postMessage(Serializable message, Collection<Serializable> queue) {
		if (message == null) {
			throw new IllegalArgumentException("No message");
		}
		
		// prune all messages that are "too-old", and then store the message
		synchronized(queue) {
			// Pruning happens before the add, so the new message is never pruned by its own post;
			// the caller gets back what was dropped.
			Collection<Serializable>	pruned=pruneMessages(queue, getMaxMessageAge());
			queue.add(message);
			return pruned;
		}
	}
	
	protected Collection<Serializable> pruneMessages(Collection<Serializable> queue, final long maxAge) {
		if (queue.isEmpty()) {
			return Collections.emptyList();
		}
		
		Collection<Serializable>	pruned=null;
		final long	now=System.currentTimeMillis();
		for (final Serializable message : queue) {
			// Example: with maxAge 60000 and now 100000, a message stamped 40000 has age 60000,
			// which is not below maxAge, so it is pruned; a message stamped 40001 stays.
			final long msgTime=CollectionDataUtil.getTimestamp(message), ageDiff=now - msgTime;
			if (ageDiff < maxAge) {
				continue;
			}
			
			if (pruned == null) {
				pruned = new LinkedList<Serializable>();
			}
			pruned.add(message);
		}
		
		if (pruned == null) {
			return Collections.emptyList();
		}
		
		// Removal happens after the loop, so the queue is not modified while it is iterated.
		// Callers must already hold the queue's lock, as postMessage does.
		queue.removeAll(pruned);
		return pruned;
	}
	
	@Override
	public String toString() {
		return getServerName() + "[" + getEncoderURI() + "]";
	}
}
