/*
 * Client side of the JMX transport: it finds a receiver MBean in any local MBean server and hands
 * it this object. Data sent here then reaches the receiver, and data the receiver sends back
 * arrives through handleData. setTransportURI must run first, since it builds the MBean
 * configuration that the lookup needs. createCollectionDataTransport checks the encoder and
 * decoder, then triggers the lookup. getPeerListener caches the receiver it finds in the shared
 * peerListener field, so the server scan repeats only until one attempt succeeds.
 */
package com.velrerix.insight.agent.dispatch.transport.impl.jmx;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportFactory;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;

import java.net.URI;
import java.util.Collection;
import java.util.logging.Level;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Factory for lookup of a {@link JmxCollectionDataTransportReceiver} instance
 */
public class JmxCollectionDataTransportFactory extends JmxCollectionDataTransportSupport
			implements CollectionDataTransportFactory {
	/**
	 * Kept apart from the configuration the superclass builds, so getTransportURI returns the URI
	 * as given.
	 */
	private URI	uriValue;
	/**
	 * @return Same instance
	 */
	@Override
	public CollectionDataTransport createCollectionDataTransport() {
		// Checked before the lookup because sending encodes through the encoder and handleData
		// decodes through the decoder.
		if (getEncoder() == null) {
			throw new IllegalStateException("No data encoder provided");
		}
		if (getDecoder() == null) {
			throw new IllegalStateException("No data decoder provided");
		}

		// Runs the MBean lookup now; a null result is not an error here, because sendCollectedData
		// asks getPeerListener again on every send.
		if (getPeerListener() != null) {
			logger.info("initializeFactory(" + mbeanConfig + ") lookup successful");
		}
		return this;
	}
	
	/* -------------------------------------------------------------------------------- */

	@Override
	public boolean isNetworkAware() {
		return false;
	}

	@Override
	public URI getTransportURI() {
		return uriValue;
	}
	@Override
	public void setTransportURI(URI uri) {
		// The superclass builds mbeanConfig first and throws if one already exists, so a repeated
		// call normally fails there before the local check.
		super.setTransportURI(uri);

		if (uriValue != null) {
			throw new IllegalStateException("setTransportURI(" + uri + ") already set: " + uriValue);
		}
		uriValue = uri;
		
		if (uri == null) {
			throw new IllegalArgumentException("setTransportURI(" + uri + ") no value");
		}
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	protected CollectionDataTransportListener getPeerListener() {
		if (peerListener != null) {
			return peerListener;
		}
		if (mbeanConfig == null) {
			throw new IllegalStateException("lookupRegisteredListener() factory not initialized");
		}
		// since we don't KNOW which MBean server the receiver registered its instance at
		// we scan them all just in case it is not a single one
		Collection<? extends MBeanServer>	servers=MBeanServerFactory.findMBeanServer(mbeanConfig.getAgentId());
		if ((servers == null) || servers.isEmpty()) {
			return null;
		}
		
		for (final MBeanServer mbeanServer : servers) {
			final String	serverId=mbeanServer.getDefaultDomain();
			try {
				ObjectInstance	instance=mbeanServer.getObjectInstance(mbeanConfig.getMbeanName());
				final ObjectName	instanceName=(instance == null) ? null : instance.getObjectName();
				if (instance == null) {
					continue;	// continue looking at other servers
				}
				
				{
					final String	attrName=mbeanConfig.getAttributeName();
					// Handshake with the receiver: writing this factory into the configured
					// attribute makes the receiver store it as its peer listener. Reading the same
					// attribute back returns the receiver itself, which becomes this factory's
					// peer.
					mbeanServer.setAttribute(instanceName, new Attribute(attrName, JmxCollectionDataTransportFactory.this));
					peerListener = (CollectionDataTransportListener) mbeanServer.getAttribute(instanceName, attrName);
					if (peerListener == null) {
						throw new IllegalStateException("lookupRegisteredListener(" + serverId + ")[" + mbeanConfig + "]"
								 					  + " no transport retrieved");
					}
				}

				logger.info("lookupRegisteredListener(" + serverId + ")[" + mbeanConfig + "] registered");
				return peerListener;
			} catch (Exception e) {
				// A missing MBean moves on to the next server; any other failure is logged at a
				// higher level and the scan also continues.
				if (e instanceof InstanceNotFoundException) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("lookupRegisteredListener(" + serverId + ")[" + mbeanConfig + "]"
								  + " no instance: " + e.getMessage());
					}
					continue;
				}
				if (e instanceof AttributeNotFoundException) {
					logger.severe("lookupRegisteredListener(" + serverId + ")[" + mbeanConfig + "]"
								+ " specified MBean attribute " + " not found: " + e.getMessage());
					continue;
				}
				logger.warning("lookupRegisteredListener(" + serverId + ")[" + mbeanConfig + "] failed"
						+ " (" + e.getClass().getSimpleName() + "): " + e.getMessage());
			}
		}

		// Reached only when no server yielded a receiver, leaving peerListener null so the next
		// call scans again.
		return null;
	}
}
