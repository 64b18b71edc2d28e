package com.velrerix.insight.agent.dispatch.transport.impl.https;

import com.velrerix.insight.agent.dispatch.transport.impl.http.HttpCollectionDataTransportFactory;

/**
 * The factory for {@code https://} transport URIs (named after the scheme, as the dispatcher
 * context looks factories up): the HTTP transport, over TLS.
 */
public class HttpsCollectionDataTransportFactory extends HttpCollectionDataTransportFactory {
	/**
	 * No behavior of its own; only the class name sets it apart from the HTTP factory.
	 */
	public HttpsCollectionDataTransportFactory() {
		super();
	}
}
