package com.velrerix.insight.agent.dispatch.transport.impl.jmx;

import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.encode.ObjectDecoder;
import com.velrerix.insight.agent.dispatch.encode.ObjectEncoder;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.agent.dispatch.transport.impl.AbstractCollectionDataTransport;
import com.velrerix.insight.util.ExceptionUtils;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Common base for both ends of the in-process JMX link: each side sends encoded objects to one
 * peer listener, decodes what it receives and notifies its own listeners. The encoder, decoder,
 * factory and configuration can each be set only once.
 */
public abstract class JmxCollectionDataTransportSupport extends AbstractCollectionDataTransport
			implements CollectionDataTransportListener, EncodeHeadersProvider, EncodeHeadersAccessor {
	protected JmxTransportConfig	mbeanConfig;
	private ObjectEncoder 	dataEncoder;
	private ObjectDecoder	dataDecoder;
	private EncoderFactory	encFactory;
	/**
	 * Volatile because it is linked from JMX calls and then read by sending threads.
	 */
	protected volatile CollectionDataTransportListener		peerListener;

	protected JmxCollectionDataTransportSupport() {
		super();
	}
	/**
	 * @param uri The transport URI to use
	 * @return same instance for call-chaining
	 * @see #setTransportURI(URI)
	 */
	JmxCollectionDataTransportSupport transportURI(URI uri) {
		setTransportURI(uri);
		return this;
	}

	public void setTransportURI(URI uri) {
		// The configuration is fixed on the first call; a reinitialization has to use a new
		// instance.
		if (mbeanConfig != null) {
			throw new IllegalStateException("setTransportURI(" + uri + ") factory already initialized: " + mbeanConfig);
		}
		
		mbeanConfig = new JmxTransportConfig(uri);
		if (!mbeanConfig.isValid()) {
			throw new IllegalStateException("setTransportURI(" + uri + ") incomplete specification: " + mbeanConfig);
		}
	}
	/**
	 * @param encoder the encoder to use - <B>Note:</B> can be
	 * set only once - otherwise an {@link IllegalStateException} is thrown
	 * @see #setEncoder(Encoder)
	 * @return The current instance
	 */
	JmxCollectionDataTransportSupport encoder(Encoder encoder) {
		setEncoder(encoder);
		return this;
	}
	/**
	 * @return registered encoder factory (<B>Note:</B> by the time this
	 * method is called, this value hopefully be non-<code>null</code>...)
	 */
	public EncoderFactory getEncoderFactory() {
		return encFactory;
	}
	// A stream encoder factory is replaced by the "noop" one
	public void setEncoderFactory(EncoderFactory encoderFactory) {
		if (encFactory != null) {
			throw new IllegalStateException("Encoder factory already set");
		}
		
		if (encoderFactory == null) {
			throw new IllegalArgumentException("No encoder factory provided");
		}
		
		if (encoderFactory.isStreamFactory()) {
			try {
				encFactory = DispatcherContext.getEncoderFactory(new URI("noop://ignored"));
				logger.info("sendEncoderFactory(" + encoderFactory.getEncoderURI() + ")"
					  + " replaced with " + encFactory.getEncoderURI());
			} catch(Exception e) {
				logger.warning("sendEncoderFactory(" + encoderFactory.getEncoderURI() + ")"
							+ " failed(" + e.getClass().getSimpleName() + ")"
							+ " to create default encoder=" + "noop://ignored"
							+ ": " + e.getMessage());
				throw ExceptionUtils.toRuntimeException(e, true);	// re-throws
			}
		} else {
			encFactory = encoderFactory;
		}
		
		// These throw if a codec was set earlier, so a codec set through setEncoder or setDecoder
		// rules out calling this method afterwards.
		setEncoder(encFactory.createEncoder());
		setDecoder(encFactory.createDecoder());
	}

	public Encoder getEncoder() {
		return dataEncoder;
	}
	public void setEncoder(Encoder encoder) {
		// The check also rejects null, since null is not an instance of any type.
		if (!(encoder instanceof ObjectEncoder)) {
			throw new IllegalStateException("Unsupported encoder: " + encoder);
		}
		if (dataEncoder != null) {
			throw new IllegalStateException("Encoder already set: " + dataEncoder);
		}
		dataEncoder = (ObjectEncoder) encoder;
	}
	public Decoder getDecoder() {
		return dataDecoder;
	}
	/**
	 * @param decoder the decoder to use - <B>Note:</B> can be
	 * set only once - otherwise an {@link IllegalStateException} is thrown
	 * @see #setDecoder(Decoder)
	 * @return The current instance
	 */
	JmxCollectionDataTransportSupport decoder(Decoder decoder) {
		setDecoder(decoder);
		return this;
	}

	public void setDecoder(Decoder decoder) {
		if (!(decoder instanceof ObjectDecoder)) {
			throw new IllegalStateException("Unsupported decoder: " + decoder);
		}
		if (dataDecoder != null) {
			throw new IllegalStateException("Decoder already set: " + dataDecoder);
		}
		dataDecoder = (ObjectDecoder) decoder;
	}
	/*
	 * @see com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport#sendCollectedData(java.io.Serializable)
	 * @remark Instead of sending data to all listeners we use just a single registered listener.
	 */
	@Override
	public void sendCollectedData(Serializable data) throws IOException {
		sendToPeer(getPeerListener(), data);
	}
	/**
	 * This handler is called by the peer transport with the data it sent.
	 * The received data is decoded and all registered listeners
	 * are notified
	 * @param transport The originating {@link CollectionDataTransport}
	 * @param data The data received from it
	 */
	@SuppressWarnings("boxing")
	@Override
	public void handleData(CollectionDataTransport transport, Serializable data) {
		if (transport == null) {
			throw new IllegalArgumentException("No originating transport");
		}
		// A transport linked to itself would loop forever, so echoing is refused.
		if (this == transport) {
			throw new UnsupportedOperationException("Self sent data echo: " + data);
		}
		if (null == dataDecoder) {
			throw new IllegalStateException("No data decoder provided");
		}	

		// Data arrives encoded by the peer's encoder; both ends must use matching codecs.
		final Serializable handleData = dataDecoder.decodeObject(this, data);
		final Collection<?> nfyCount=handleData(handleData);
		// If no local listener accepts the data, this throws back to the sender instead of
		// dropping the data silently.
		if (nfyCount.isEmpty()) {
			throw new IllegalStateException("handleData(" + handleData + ") no handlers");
		}
	}
	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor#setHeader(java.lang.String, java.lang.String)
	 * @remark N/A
	 */
	@Override
	public void setHeader(String name, String value) {
		throw new UnsupportedOperationException("setHeader(" + name + ")[" + value + "]");
	}
	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor#addHeader(java.lang.String, java.lang.String)
	 * @remark N/A
	 */
	@Override
	public void addHeader(String name, String value) {
		throw new UnsupportedOperationException("addHeader(" + name + ")[" + value + "]");
	}
	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider#getHeadersNames()
	 * @remark Actually no headers
	 */
	@Override
	public Collection<String> getHeadersNames() {
		return Collections.emptyList();
	}
	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider#getHeaderValue(java.lang.String)
	 */
	@Override
	public String getHeaderValue(String name) {
		// Always null here because getHeaderValues returns an empty list, but a name that is null
		// or empty still throws.
		final List<String>	values=getHeaderValues(name);
		if ((values != null) && (values.size() > 0)) {
			return values.get(0);
		} else {
			return null;
		}
	}
	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider#getHeaderValues(java.lang.String)
	 * @remark Actually no header values
	 */
	@Override
	public List<String> getHeaderValues(String name) {
		if (StringUtil.isEmpty(name)) {
			throw new IllegalArgumentException("getHeaderValues(" + name + ") null/empty name");
		}
		
		return Collections.emptyList();
	}
	/**
	 * Sends the data to the registered listener
	 * @param sender The current registered {@link CollectionDataTransportListener}
	 * @param data The data to send
	 * @throws IOException If failed to send the data or no current
	 * registered listener or no data encoder, or no data to transmit
	 */
	@SuppressWarnings("boxing")
	protected void sendToPeer(CollectionDataTransportListener sender, Serializable data) throws IOException {
		// Each failure uses a different IOException subtype so callers can tell no data, no peer
		// and no encoder apart.
		if (data == null) {
			throw new StreamCorruptedException("No data provided");
		}
		
		if (sender == null) {
			throw new ConnectException("No current registered listener");
		}
		if (dataEncoder == null) {
			throw new UnsupportedEncodingException("No data encoder provided");
		}
		
		final Serializable encoded = dataEncoder.encodeObject(this, data);
		// Passing this transport lets the receiving side reject echoes and identify who sent the
		// data.
		sender.handleData(this, encoded);
	}
	/*
	 * Can be overridden by derivatives if dynamic search is needed
	 */
	protected CollectionDataTransportListener getPeerListener() {
		return peerListener;
	}
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.valueOf(mbeanConfig);
	}
}
