/*
 * JMX MBean that receives collected data under the configured name. It exposes one read/write
 * attribute through which a sender hands over its own listener and gets this receiver back, so
 * each side has a peer to call handleData on. setMbeanServer must be called before
 * afterPropertiesSet, which sets up, in order, the configuration, the encoder and decoder, the
 * MBean info and then the registration. If another receiver already holds the name, this one
 * becomes secondary: it adds itself as a listener on the primary and borrows the primary's peer
 * through the hidden peerListener attribute.
 */
package com.velrerix.insight.agent.dispatch.transport.impl.jmx;

import com.velrerix.insight.agent.dispatch.DispatchConfiguration;
import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.util.ObjectUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * This transport appears to <B>BOTH</B> the sender and the receiver as a provider
 * of an attribute that otherwise will be used by the sender in order to send data
 * to the receiver using this transport. The sender will provide its own instance
 * as the parameter to such an attribute's generalized setter, thus
 * allowing us to establish duplex communication.
 */
public class JmxCollectionDataTransportReceiver extends JmxCollectionDataTransportSupport
				implements MBeanRegistration, DynamicMBean {
	/**
	 * Built once in afterPropertiesSet, before registration, because preRegister refuses to run
	 * without it; while it is set, a second setup call is rejected.
	 */
	private MBeanInfo	mbeanInfo;

	/**
	 * Server this receiver registers with; it can be set only once, and only before
	 * afterPropertiesSet.
	 */
	private MBeanServer mbeanServer;
	/**
	 * @return registered MBean Server
	 */
	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}
	/**
	 * @param server the server to use - <B>Note:</B> can be
	 * set only once - otherwise an {@link IllegalStateException} is thrown
	 * @see #setMbeanServer(MBeanServer)
	 * @return The current instance
	 */
	JmxCollectionDataTransportReceiver mbeanServer(MBeanServer server) {
		setMbeanServer(server);
		return this;
	}

	public void setMbeanServer(MBeanServer server) {
		if (mbeanServer != null) {
			throw new IllegalStateException("setMbeanServer(" + server.getDefaultDomain() + ")"
								+ " already set: " + mbeanServer.getDefaultDomain());
		}
		
		mbeanServer = server;
		if (server == null) {
			throw new IllegalStateException("setMbeanServer()" + " no server instance provided");
		}
	}
	
	/**
	 * Non-null only when this receiver won registration under the configured name. It marks the
	 * receiver as primary for getPeerListener, setAttribute and destroy.
	 */
	private ObjectInstance	mbeanInstance;
	/**
	 * @return ObjectInstance of the registered MBean
	 */
	ObjectInstance getRegistrationInstance() {
		return mbeanInstance;
	}

	public void afterPropertiesSet() throws Exception {
		// Without a preset configuration, the dispatcher's transport URI is used when its scheme
		// is jmx, compared case-insensitively. Any other scheme falls back to a fixed local URI
		// naming the default MBean and attribute.
		if (mbeanConfig == null) {
			final DispatchConfiguration config=DispatchConfiguration.getInstance();
			URI	uri=config.getTransportURI();
			final String	scheme=uri.getScheme();
			if (!"jmx".equalsIgnoreCase(scheme)) {
				uri=new URI("jmx://localhost?mbeanName='insight.agent:type=transport,flavor=jmx'&attribute='listener'");
			}
			mbeanConfig = new JmxTransportConfig(uri);
			logger.info("afterPropertiesSet(" + mbeanConfig + ") using " + uri);
		}

		{
			// When no encoder factory is set, one is resolved from the configured encoder URI.
			// setEncoderFactory may swap a stream factory for the noop one, and it creates the
			// encoder and decoder itself.
			EncoderFactory encoderFactory=getEncoderFactory();
			if (encoderFactory == null) {
				final DispatchConfiguration config=DispatchConfiguration.getInstance();
				final URI	uri=config.getEncoderURI();
				encoderFactory = DispatcherContext.getEncoderFactory(uri);
				setEncoderFactory(encoderFactory);
				logger.info("afterPropertiesSet(" + mbeanConfig + ") encoder=" + uri);
			}

			final Encoder encoder=getEncoder();
			final Decoder decoder=getDecoder();
			// Fills in only whichever of the encoder or decoder is still missing, since both
			// setters reject a second value.
			if ((encoder == null) || (decoder == null)) {
				if (encoder == null) {
					setEncoder(encoderFactory.createEncoder());
				}
				if (decoder == null) {
					setDecoder(encoderFactory.createDecoder());
				}
			}
		}
	
		if (mbeanServer == null) {
			throw new IllegalStateException("afterPropertiesSet(" + mbeanConfig + ") no server instance");
		}
		
		if (mbeanInfo != null) {
			throw new IllegalStateException("setTransportURI(" + mbeanConfig + ") mbean info already initialized");
		}

		// One attribute, named by the configuration and typed as the listener interface, readable
		// and writable and not an is-getter; the peerListener attribute is left out of this
		// metadata.
		final MBeanAttributeInfo[]	attrs={
			new MBeanAttributeInfo(mbeanConfig.getAttributeName(), mbeanConfig.getAttributeName(),
								   CollectionDataTransportListener.class.getName(),
								   true, true, false)
		};
		mbeanInfo = new MBeanInfo(getClass().getName(), getClass().getSimpleName(), attrs,
								  new MBeanConstructorInfo[0],
								  new MBeanOperationInfo[0],
								  new MBeanNotificationInfo[0]);

		final ObjectName mbeanName=mbeanConfig.getMbeanName();
		try {
			// preRegister replaces the name passed here with the configured one, so the returned
			// name is compared back to it.
			mbeanInstance = mbeanServer.registerMBean(this, mbeanName);
			final ObjectName	instanceName=mbeanInstance.getObjectName();
			if (!mbeanName.equals(instanceName)) {
				throw new IllegalStateException("afterPropertiesSet(" + mbeanConfig + ")"
												+ " mismatched instance name: " + instanceName);
			}
			
			logger.info("afterPropertiesSet(" + mbeanConfig + ") mbean registered");

			// When the dispatcher also sends through the JMX factory, its lookup runs now. The
			// handshake should leave this bean as the factory's peer; any other result is only
			// logged.
			final DispatcherContext	context=DispatcherContext.getInstance();
			final CollectionDataTransport	transport=context.getCollectionDataTransport();
			if (transport instanceof JmxCollectionDataTransportFactory) {
				JmxCollectionDataTransportFactory	transportFactory=
						(JmxCollectionDataTransportFactory) transport;
				final CollectionDataTransportListener	listener=transportFactory.getPeerListener();
				if (listener != this) {
					logger.warning("afterPropertiesSet(" + mbeanConfig + ")"
								 + " peer listener is not this bean");
				}
			}
		} catch (InstanceAlreadyExistsException e) {
			logger.warning("afterPropertiesSet(" + mbeanConfig + ") possible duplicate receivers");
			chainTransportListener(mbeanName, mbeanConfig.getAttributeName());
		}

		// Read from the dispatcher configuration rather than from mbeanConfig, which may hold the
		// fixed fallback URI.
		final DispatchConfiguration config=DispatchConfiguration.getInstance();
		final URI	defaultTransportURI=config.getTransportURI();
		final String	uriValue=defaultTransportURI.toString();
		amDefaultTransport = uriValue.startsWith("jmx");
	}
	
	/**
	 * This flag is set to TRUE if the default transport URI, when this receiver was initialized,
	 * starts with <B>jmx</B> - i.e., is being used as the default dispatcher
	 */
	private volatile boolean	amDefaultTransport;
	@Override
	protected void sendToPeer(CollectionDataTransportListener sender, Serializable data) throws IOException {
		// With no peer and JMX not the default transport, data is dropped quietly instead of
		// raising the superclass's ConnectException.
		if ((null == sender) && !amDefaultTransport) {
			return;
		}
		
		super.sendToPeer(sender, data);
	}
	/**
	 * Need to chain transport listeners
	 * @param mbeanName The MBean name
	 * @param attribute The transport attribute name
	 * @return The retrieved transport "instance"
	 * @throws JMException If failed to retrieve attribute
	 */
	private CollectionDataTransport chainTransportListener(final ObjectName mbeanName, final String attribute) throws JMException {
		try {
			// Reading the primary's configured attribute returns the primary receiver itself, and
			// this receiver registers on it as an extra listener; a false result becomes an
			// exception.
			CollectionDataTransport	transport=(CollectionDataTransport) mbeanServer.getAttribute(mbeanName, attribute);
			if (!transport.addCollectionDataTransportListener(this)) {
				throw new IllegalStateException("Failed to register at primary transport");
			}
			
			return transport;
		} catch(JMException e) {
			logger.severe("chainTransportListener(" + mbeanName + ")[" + attribute + "]"
						+ " failed (" + e.getClass().getSimpleName() + ")"
						+ " to retrieve primary transport: " + e.getMessage());
			throw e;
		}
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	protected CollectionDataTransportListener getPeerListener() {
		// Only a secondary with no cached peer asks the primary. The primary's value may still be
		// null, in which case the next call asks again.
		if ((peerListener == null) && (mbeanInstance == null)) {
			// We're the secondary bean - get the installed listener
			// ***assumption*** the primary receiver has posted his listener
			synchronized(mbeanConfig) {
				try {
					peerListener = (CollectionDataTransportListener) mbeanServer.getAttribute(mbeanConfig.getMbeanName(),
																							  "peerListener");
				} catch(JMException e) {
					logger.warning("getPeerListener(" + mbeanConfig + ") failed"
								 + " (" + e.getClass().getSimpleName() + ")"
								 + " to retrieve instance: " + e.getMessage());
				}
			}
		}
		
		return peerListener;
	}
	
	public void destroy() throws Exception {
		// Only the primary unregisters, since a secondary never registered anything.
		if (mbeanInstance != null) {
			mbeanServer.unregisterMBean(mbeanInstance.getObjectName());
		}
		logger.info("destroy(" + mbeanConfig + ") destroyed");
	}
	/*
	 * @see javax.management.MBeanRegistration#preRegister(javax.management.MBeanServer, javax.management.ObjectName)
	 */
	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		// Returning the configured name makes the server use it, whatever name the caller passed.
		if (mbeanConfig == null) {
			throw new IllegalStateException("No MBean configuration provided");
		}
		if (mbeanInfo == null) {
			throw new IllegalStateException("preRegister(" + server.getDefaultDomain() + ")"
											+ "[" + mbeanConfig + "] no bean info");
		}
		return mbeanConfig.getMbeanName();
	}
	
	@Override
	public void postRegister(Boolean registrationDone) {
		// A null flag is treated like a failed registration.
		if ((registrationDone != null) && registrationDone.booleanValue()) {
			logger.info("postRegister(" + mbeanConfig + ") registered");
		} else {
			logger.severe("postRegister(" + mbeanConfig + ") incomplete");
		}
	}
	@Override
	public void preDeregister() throws Exception {
		logger.info("preDeregister(" + mbeanConfig + ")");
	}
	@Override
	public void postDeregister() {
		logger.info("postDeregister(" + mbeanConfig + ")");
	}

	@Override
	public AttributeList getAttributes(final String[] attributes) {
		// A failure on any one attribute aborts the whole call with a RuntimeException, rather
		// than leaving that attribute out of the list.
		final AttributeList	list=new AttributeList(attributes.length);
		for (final String attrName : attributes) {
			try {
				final Object	value=getAttribute(attrName);
				list.add(new Attribute(attrName, value));
			} catch(JMException e) {
				throw new RuntimeException("getAttributes(" + attrName + ") failed"
										 + " (" + e.getClass().getSimpleName() + ")"
										 + " to get value: " + e.getMessage(),
										 e);
			}
		}
		
		return list;
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes) {
		// Applies each attribute in turn; the first failure stops the loop, and on success the
		// input list is returned as is.
		for (final Object elem : attributes) {
			final Attribute	attr=(Attribute) elem;
			try {
				setAttribute(attr);
			} catch(JMException e) {
				throw new RuntimeException("setAttributes(" + attr.getName() + ") failed"
										 + " (" + e.getClass().getSimpleName() + ")"
										 + " to get value: " + e.getMessage(),
										 e);
			}
		}
		
		return attributes;
	}
	/*
	 * The "peerListener" attribute allows a redundant receiver to get the peer transport
	 * from the primary receiver.
	 */
	@SuppressWarnings("boxing")
	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException,
													    MBeanException, ReflectionException {
		// The configured attribute returns this receiver, which is how a sender gets its peer.
		// peerListener returns the current peer, possibly null, for secondary receivers to copy.
		if (ObjectUtil.typedEquals(attribute, mbeanConfig.getAttributeName())) {
			return JmxCollectionDataTransportReceiver.this;
		} else if ("peerListener".equals(attribute)) {
			return peerListener;
		} else {
			throw new AttributeNotFoundException("getAttribute(" + attribute + ") N/A");
		}
	}
	@SuppressWarnings("boxing")
	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
														 InvalidAttributeValueException,
														 MBeanException,
														 ReflectionException {
		final String	attrName=attribute.getName();
		// Checks run in order: known name, listener-typed value, no peer yet, then primary status;
		// each failure throws before anything is stored.
		if (!ObjectUtil.typedEquals(attrName, mbeanConfig.getAttributeName())) {
			throw new AttributeNotFoundException("setAttribute(" + attrName + ") no such attribute");
		}

		final Object	value=attribute.getValue();
		if (!(value instanceof CollectionDataTransportListener)) {
			throw new InvalidAttributeValueException("setAttribute(" + attrName + ")"
					 + " value is not a " + CollectionDataTransport.class.getSimpleName()
					 + ": " + value);
		}
		
		if (peerListener != null) {
			throw new IllegalStateException("setAttribute(" + mbeanConfig + ") JMX listener already set");
		}
		
		if (mbeanInstance == null) {
			throw new IllegalStateException("setAttribute(" + mbeanConfig + ") not the primary receiver");
		}

		// ***assumption*** peer listener is not null
		synchronized(mbeanConfig) {
			// Stored at most once, since a second write is rejected above; the field is volatile,
			// so later reads see the stored value.
			peerListener = (CollectionDataTransportListener) value;
		}
		logger.info("setAttribute(" + mbeanConfig + ") registered peer listener");
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
																						ReflectionException {
		// No operations are exposed, so every invoke fails with a ReflectionException wrapping
		// UnsupportedOperationException.
		throw new ReflectionException(new UnsupportedOperationException("No operation allowed"),
									  "invoke(" + actionName + ")");
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		// Null until afterPropertiesSet builds it.
		return mbeanInfo;
	}
}
