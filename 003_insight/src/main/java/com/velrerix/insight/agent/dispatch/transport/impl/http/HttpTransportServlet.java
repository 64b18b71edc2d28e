/*
 * Forwards GET, HEAD, POST and PUT requests to the receiver currently registered in
 * HttpTransportReceiver, which decodes the agent's message, queues it and writes any outgoing
 * reply. Any failure, including having no registered receiver, is logged and reported as status
 * 500 instead of being thrown to the container.
 */
package com.velrerix.insight.agent.dispatch.transport.impl.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forwards transport requests to the current {@link HttpTransportReceiver}
 */
public class HttpTransportServlet extends HttpServlet {
	private static final long serialVersionUID=-8156215012851460890L;
	private final Log	logger=LogFactory.getLog(getClass());
	public HttpTransportServlet () {
		super();
	}

	/*
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		handleTransportRequest(req, resp);
	}

	/*
	 * @see javax.servlet.http.HttpServlet#doHead(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// HEAD goes through the same decode path as the other methods, so it still needs the agent
		// ID and encoder URI headers or it fails with 500.
		handleTransportRequest(req, resp);
	}

	/*
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		handleTransportRequest(req, resp);
	}

	/*
	 * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		handleTransportRequest(req, resp);
	}

	/**
	 * Every exception is caught here. Setting 500 has no effect if the receiver already committed
	 * the response, for example after writing an encoded reply.
	 */
	protected void handleTransportRequest (HttpServletRequest req, HttpServletResponse resp) {
		try {
			// Looked up on each request because the instance is registered only when the
			// receiver's afterPropertiesSet runs, and is null before then.
			HttpTransportReceiver	receiver=HttpTransportReceiver.getInstance();
			if (null == receiver) {
				throw new IllegalStateException("No current receiver");
			}

			// The returned agent info is ignored; the receiver has already set the status and
			// body.
			receiver.handleIncomingRequest(req, resp);
		} catch(Exception e) {
			final String client=req.getRemoteAddr();
			logger.warn("handleTransportRequest(" + client + ") " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
