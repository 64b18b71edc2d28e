/*
 * Sends collected agent messages to a server over HTTP or HTTPS and hands any decoded reply back
 * to the agent. It must be configured by calling setTransportURI and then setEncoderFactory, each
 * exactly once, before createCollectionDataTransport; that call starts the heartbeat machinery and
 * returns this same object as the transport. On each batch, sendAccumulatedMessages calls
 * doMessagesExchange. That method wraps the messages as a ping, a single message or an aggregate,
 * and opens a fresh connection through HttpTransportConfig. It then streams the encoded data,
 * checks the status code and decodes a 200 reply. A non-null result is passed to handleData.
 */
package com.velrerix.insight.agent.dispatch.transport.impl.http;

import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportFactory;
import com.velrerix.insight.agent.dispatch.transport.impl.AbstractAgentHeartbeatProviderTransport;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.ExceptionUtils;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Offers well-known access capabilities to the server
 */
public class HttpCollectionDataTransportFactory
		extends AbstractAgentHeartbeatProviderTransport
		implements CollectionDataTransportFactory {
	/**
	 * Assigned once by setTransportURI; while it is null, getTransportURI returns null and
	 * toString reports "<unknown>".
	 */
	private URL url;
	/**
	 * Non-null once setEncoderFactory has completed, which blocks a second call; it is also sent
	 * as a request header on every exchange.
	 */
	private String encoderURI;
	private StreamEncoder encoder;
	private StreamDecoder decoder;
	/**
	 * Built from the URL in setTransportURI; it supplies timeouts, method and authorization for
	 * each connection.
	 */
	private HttpTransportConfig httpConfig;

	public HttpCollectionDataTransportFactory() {
		super();
	}

	@Override
	public boolean isNetworkAware () {
		return true;
	}

	@Override
	public URI getTransportURI () {
		try {
			return (null == this.url) ? null : this.url.toURI();
		} catch(URISyntaxException e) {
			throw new IllegalStateException("Bad URL: " + this.url.toExternalForm());
		}
	}
	
	@Override
	public void setTransportURI (URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("No URI provided");
		}

		// The scheme is checked before the already-set test, so an unsupported scheme always fails
		// with IllegalArgumentException, even on a second call.
		String protocol=uri.getScheme();
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new IllegalArgumentException("setTransportURI(" + uri + ") unsupported protocol: " + protocol);
		}

		if (this.url != null) {
			throw new IllegalStateException("setTransportURI(" + uri + ") already set: " + this.url.toExternalForm());
		}
		
		try {
			this.url = uri.toURL();
		} catch(MalformedURLException e) {
			throw new IllegalStateException("setTransportURI(" + uri + ") malformed: " + e.getMessage());
		}
		
		if (this.httpConfig != null) {
			throw new IllegalStateException("setTransportURI(" + uri + ") already have HTTP config: " + this.httpConfig);
		}
		this.httpConfig = new HttpTransportConfig(this.url);
	}

	@Override
	public void setEncoderFactory (EncoderFactory encoderFactory) {
		if (encoderFactory == null) {
			throw new IllegalArgumentException("No factory instance");
		}
		
		if (this.encoderURI != null) {
			throw new IllegalStateException("setEncoderFactory(" + encoderFactory.getEncoderURI() + ")"
					+ " already set to: " + this.encoderURI);
		}

		EncoderFactory factory;
		// Only stream factories are usable here. Any other factory is replaced by the one
		// registered under DEFAULT_ENCODER; if that lookup fails, the error is logged and rethrown
		// unchecked.
		if (encoderFactory.isStreamFactory()) {
			factory = encoderFactory;
		} else {
			try {
				factory = DispatcherContext.getEncoderFactory(new URI(HttpTransportConfig.DEFAULT_ENCODER));
				logger.info("sendEncoderFactory(" + encoderFactory.getEncoderURI() + ")"
						+ " replaced with " + factory.getEncoderURI());
			} catch(Exception e) {
				logger.warning("sendEncoderFactory(" + encoderFactory.getEncoderURI() + ")"
						+ " failed(" + e.getClass().getSimpleName() + ")"
						+ " to create default encoder=" + HttpTransportConfig.DEFAULT_ENCODER + ": " + e.getMessage());
				throw ExceptionUtils.toRuntimeException(e, true);
			}
		}

		// These casts depend on the chosen factory being a stream factory. encoderURI is assigned
		// last, so a failed cast leaves the method callable again.
		this.encoder = (StreamEncoder) factory.createEncoder();
		this.decoder = (StreamDecoder) factory.createDecoder();
		this.encoderURI = factory.getEncoderURI().toString();
	}

	@Override
	public CollectionDataTransport createCollectionDataTransport() {
		// Both setTransportURI and setEncoderFactory must have succeeded first.
		if ((this.url == null) || (this.encoder == null) || (this.decoder == null) || (this.httpConfig == null)) {
			throw new IllegalStateException("Factory not initialized");
		}

		try {
			// start runs on every call, and the same instance is returned each time.
			this.start();
		} catch(Exception e) {
			throw new RuntimeException("Failed (" + e.getClass().getSimpleName() + ") to start: " + e.getMessage());
		}

		return this;
	}
	
	@Override
	public void start () throws Exception {
		if (this.url == null) {
			throw new IllegalStateException("No URL configured");
		}

		super.start();
	}

	@Override
	protected void sendAccumulatedMessages (ServerName serverId, String serverType, List<Serializable> messages)
			throws IOException {
		// A null reply, which includes any 2xx status other than 200, leaves nothing to handle.
		Serializable incoming=doMessagesExchange(serverId, serverType, messages);
		if (incoming != null) {
			handleData(incoming);
		}
	}
	
	Serializable doMessagesExchange (ServerName serverId, String serverType, List<? extends Serializable> messages)
	        throws IOException {
		// ProtocolException is an IOException, so callers see an unconfigured transport the same
		// way as a failed send.
		if ((this.httpConfig == null) || (this.url == null) || (this.encoder == null)
		 || (this.decoder == null) || StringUtil.isEmpty(this.encoderURI)) {
			throw new ProtocolException("Transport not properly initialized");
		}
		
		Serializable data;
		final int		numMessages=ListUtil.size(messages);
		// With zero messages, a ping carrying the server id, type and target URL is sent. With one
		// Trace, a ping and the trace are sent together as an aggregate. With one other message,
		// it is sent as is. With, say, three messages, all are aggregated.
		if (numMessages <= 0) {
			logger.warning("No drained messages - sending ping");
			data = new PingCollectionData(serverId, serverType, this.url.toExternalForm());
		} else if (numMessages == 1) {
			final Serializable msg=messages.get(0);
			// a single trace is sent aggregated together with a ping, any other single message as-is
			if (msg instanceof Trace) {
				data = new AggregatedCollectionData(serverId, serverType,
													new PingCollectionData(serverId, serverType, this.url.toExternalForm()),
													msg);
			} else {
				data = msg;
			}
		} else {
			data = AggregatedCollectionData.aggregate(serverId, serverType, messages);
		}
		
		// Each exchange uses its own connection, which the outer finally disconnects.
		final HttpURLConnection	conn=this.httpConfig.openConnection(this.url);
		try {
			// The encoder sets its headers first. The two headers below are then set with
			// setRequestProperty, so they replace any same-named header the encoder added.
			this.encoder.prepareStreamHeaders(new EncodeHeadersProvider() {
				/*
				 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider#setHeader(java.lang.String, java.lang.String)
				 */
				@Override
				public void setHeader(String name, String value) {
					conn.setRequestProperty(name, value);
				}

				/*
				 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider#addHeader(java.lang.String, java.lang.String)
				 */
				@Override
				public void addHeader(String name, String value) {
					conn.addRequestProperty(name, value);
				}
			}, data);
			conn.setRequestProperty(HttpTransportConfig.HTTP_SERVER_NAME_HEADER, serverId.getName());
			conn.setRequestProperty(HttpTransportConfig.HTTP_ENCODER_URI_HEADER, this.encoderURI);

			// send data
			OutputStream		out=conn.getOutputStream();
			try {
	            // The encoded data is the request body; closing the stream completes it before
	            // getResponseCode is read.
	            this.encoder.encodeObject(out, data, true);
            } finally {
            	out.close();
            }
			
			// process outcome
			final int statusCode=conn.getResponseCode();
			// Only 2xx codes pass. For example, 302 or 404 throws HttpRetryException with the code
			// and target URL, while 204 passes.
			if ((statusCode < HttpURLConnection.HTTP_OK) 
			 || (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE)) {
				final String rspMsg=conn.getResponseMessage();
				throw new HttpRetryException("Failed (" + statusCode + ")"
										   + "[" + rspMsg + "]"
										   + " to send: " + data,
									statusCode,
									this.url.toExternalForm());
			}
			
			// see if have anything to decode			
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			// The response headers are captured once; the anonymous accessor exposes them to the
			// decoder alongside the body stream.
			final Map<String,List<String>>	hdrs=conn.getHeaderFields();
			InputStream	in=conn.getInputStream();
			try {
	            return this.decoder.decodeObject(new EncodeHeadersAccessor() {

					/*
					 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor#getHeadersNames()
					 */
					@Override
					public Collection<String> getHeadersNames() {
						return hdrs.keySet();
					}

					/*
					 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor#getHeaderValue(java.lang.String)
					 */
					@Override
					public String getHeaderValue(String name) {
						// Returns the first value for the name, or null when the header is absent
						// or has no values.
						List<String>	vals=getHeaderValues(name);
						if (ListUtil.size(vals) > 0) {
							return vals.get(0);
						}

						return null;
					}

					/*
					 * @see com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor#getHeaderValues(java.lang.String)
					 */
					@Override
					public List<String> getHeaderValues(String name) {
						return hdrs.get(name);
					}
            	}, in, true);
            } finally {
            	in.close();
            }
        } finally {
        	// Runs after the input or output stream has been closed, including when encoding, the
        	// status check or decoding throws.
        	conn.disconnect();
        }
	}
	
	@Override
	public String toString () {
		return (this.url == null) ? "<unknown>" : this.url.toExternalForm();
	}
}
