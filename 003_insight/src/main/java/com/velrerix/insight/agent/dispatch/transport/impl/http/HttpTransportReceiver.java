package com.velrerix.insight.agent.dispatch.transport.impl.http;

import com.velrerix.insight.agent.dispatch.DispatchAgentScheduler;
import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.agent.dispatch.transport.impl.AbstractCollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.impl.IncomingMessagesTracker;
import com.velrerix.insight.agent.dispatch.transport.impl.TrackedAgentInfo;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.concurrent.InsightExecutors;
import com.velrerix.insight.util.lock.SignallingLock;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class HttpTransportReceiver extends AbstractCollectionDataTransport
		implements InitializingBean, DisposableBean, Runnable {
	/**
	 * The age is in seconds; afterPropertiesSet converts it to milliseconds for the tracker.
	 */
	public static final String MAX_AGENTS_PROP_NAME="insight.dispatch.http.max.agents", MAX_MESSAGE_AGE_PROP_NAME="insight.dispatch.http.max.message.age";
	public static final int DEFAULT_MAX_AGENTS=1024;
	/**
	 * Only one receiver is created by Spring, however, 
	 * if more than one is created, then "this" may be different
	 * from the actual instance used in the context of a
	 * handler servlet. For this purpose, we save the "current"
	 * receiver
	 */
	static final AtomicReference<HttpTransportReceiver> INSTANCE=new AtomicReference<HttpTransportReceiver>(null);
	/**
	 * Only intended to be used internally by test code to allow initializing
	 * more than one receiver while the {@link #INSTANCE} is already registered
	 */
	static final AtomicBoolean allowMultipleInstances=new AtomicBoolean(false);
	/**
	 * Factory delegate that creates the {@link DispatchAgentScheduler}
	 * to be used manage scheduled invocations of {@link #run()}
	 */
	static final AtomicReference<DispatchAgentScheduler>	SCHEDULER_FACTORY=
			new AtomicReference<DispatchAgentScheduler>(new DispatchAgentScheduler() {
					/*
					 * @see com.velrerix.insight.agent.dispatch.DispatchAgentScheduler#createExecutorService()
					 */
					@Override
					public ScheduledExecutorService createExecutorService () {
						return InsightExecutors.newSingleThreadScheduledExecutor(HttpTransportReceiver.class);
					}
	
					/*
					 * @see com.velrerix.insight.agent.dispatch.DispatchAgentScheduler#schedule(java.util.concurrent.ScheduledExecutorService, java.lang.Runnable, long)
					 */
					@Override
					public Future<?> schedule (ScheduledExecutorService svc, Runnable target, long cycleTime) {
						return svc.schedule(target, cycleTime, TimeUnit.MILLISECONDS);
					}
				});
	public static final HttpTransportReceiver getInstance () {
		synchronized(INSTANCE) {
			return INSTANCE.get();
		}
	}

	private final AtomicReference<IncomingMessagesTracker>	trackerInstance=new AtomicReference<IncomingMessagesTracker>(null);
	private final SignallingLock	signalLock=new SignallingLock();
	private final Collection<Serializable>	pendingMessages=new LinkedList<Serializable>();
	private PropertySource	configProps;

	public HttpTransportReceiver () {
		super();
	}

	private final AtomicReference<Future<?>>	scheduler=new AtomicReference<Future<?>>(null);
	/* package */ DispatchAgentScheduler	scheduleService=SCHEDULER_FACTORY.get();
	public void setConfigurationSource (PropertySource props) {
		configProps = props;
	}
	/*
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet () throws Exception {
		if (null == configProps) {
			throw new IllegalStateException("No configuration source");
		}

		final int	maxAgents=
				PropertiesUtil.getIntProperty(configProps, MAX_AGENTS_PROP_NAME, DEFAULT_MAX_AGENTS);
		// The default age is eight heartbeat intervals. With the default interval of 15 that is
		// 120 sec, passed on as 120000 ms.
		final int	DEFAULT_MAX_AGE_SEC=8 * PropertiesUtil.getIntProperty(configProps, "agent.heartbeat.interval", 15),
					maxAgeSec=
				PropertiesUtil.getIntProperty(configProps, MAX_MESSAGE_AGE_PROP_NAME, DEFAULT_MAX_AGE_SEC);
		// A tracker installed earlier through updateIncomingMessagesTracker is kept. Only a
		// missing one is created from the configuration.
		synchronized(trackerInstance) {
			if (null == trackerInstance.get()) {
				trackerInstance.set(new IncomingMessagesTracker(maxAgents, TimeUnit.SECONDS.toMillis(maxAgeSec)));
			}
		}
		logger.info("afterPropertiesSet() maxAgents=" + maxAgents + ";maxAge=" + maxAgeSec + " sec.");

		// When another instance is already registered and multiple instances are not allowed, this
		// one returns here. It keeps its tracker but never schedules run(), so nothing drains its
		// queue.
		synchronized(INSTANCE) {
			final HttpTransportReceiver	prev=INSTANCE.get();
			if (null != prev) {
				if ((prev != this) && (!allowMultipleInstances.get())) {
					logger.warning("Not a single registered instance");
					return;
				}
			} else {
				INSTANCE.set(this);
			}
		}
		
		// run() is scheduled once, after 1 ms, and then loops by itself. The scheduler holds that
		// single future, and destroy() cancels it.
		synchronized(scheduler) {
			if (null == scheduler.get()) {
				final ScheduledExecutorService	service=scheduleService.createExecutorService();
				scheduler.set(scheduleService.schedule(service, this, 1L));
			}
		}
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run () {
		final Thread	curThread=Thread.currentThread();
		logger.info("Started...");
		for (int	cycleIndex=0; ; cycleIndex++) {
			try {
				final Long	cycleData=Long.valueOf(cycleIndex);
				// Blocks until a request offers a signal. A flush empties everything queued so
				// far, so one wake-up can cover several messages.
				signalLock.take();	// wait for signal

				final Collection<?>	incoming=flushPendingMessages(); 
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(new StringBuilder(Long.SIZE + 32 + Integer.SIZE)
						.append("Handled ").append(incoming.size())
						.append(" messages at cycle=").append(cycleData)
						.toString());
				}
			} catch(InterruptedException e) {
				logger.info(new StringBuilder(Long.SIZE + 16 + StringUtil.DEFAULT_SIZE)
					.append("Interrupted after ").append(cycleIndex)
					.append(" cycles")
					.toString());
				// restore interrupt status
				curThread.interrupt();
				logger.info("Exited...");
				break;
			}
		}
	}

	/*
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy () throws Exception {
		final Future<?>	future;
		synchronized(scheduler) {
			// The future is cleared under the same lock that afterPropertiesSet uses to create it,
			// so only one caller cancels it.
			future = scheduler.getAndSet(null);
		}
		if (null != future) {
			// cancel(true) returns false if the task had already completed, e.g. after an
			// interrupt from elsewhere.
			if (future.cancel(true)) {
				logger.info("Successfully stoped");
			} else {
				logger.warning("Stopped on its own (!?)");
			}
		}
	}

	/* package */ List<Serializable> flushPendingMessages () {
		final List<Serializable>	incoming;
		// The queue is copied and cleared under its lock, and the copy is handled outside it.
		// Request threads can keep queueing while handlers run.
		synchronized(pendingMessages) {
			if (pendingMessages.isEmpty()) {
				// Nothing is handled for an empty queue.
				return Collections.emptyList();
			}
			
			incoming = new ArrayList<Serializable>(pendingMessages);
			pendingMessages.clear();
		}
		
		handleIncomingMessages(incoming);
		return incoming;
	}
	 
	/* package */ void handleIncomingMessages (List<? extends Serializable> incoming) {
		for (int index=0; index < incoming.size(); index++) {
			final Serializable	data=incoming.get(index);

			// A RuntimeException from one message is logged only at FINE and does not stop the
			// remaining messages.
			try {
				handleData(data);
			} catch(RuntimeException e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(new StringBuilder(StringUtil.DEFAULT_SIZE + Integer.SIZE)
									.append("handleIncomingMessages(").append(data).append(")")
									.append(" failed (").append(e.getClass().getSimpleName()).append(")")
									.append(" to handle: ").append(e.getMessage())
									.toString());
				}
			}
		}
	}

    // returns previous tracker
	/* package */ IncomingMessagesTracker updateIncomingMessagesTracker (IncomingMessagesTracker tracker) {
		synchronized(trackerInstance) {
			return trackerInstance.getAndSet(tracker);
		}
	}
    /*
     *  ====================== Transport functionality goes here =====================
     */
	/*
	 * Broadcast the data to all the current pending {@link TrackedAgentInfo}-s
	 * @see com.velrerix.insight.agent.dispatch.transport.impl.AbstractCollectionDataTransport#sendCollectedData(java.io.Serializable)
	 */
	@Override
	public void sendCollectedData (Serializable data) throws IOException {
		final IncomingMessagesTracker	tracker;
		synchronized(trackerInstance) {
			// Until afterPropertiesSet or updateIncomingMessagesTracker sets a tracker, sending
			// fails with a ProtocolException.
			if ((tracker=trackerInstance.get()) == null) {
				throw new ProtocolException("Tracker not initialized yet");
			}
		}
		
		final Collection<? extends TrackedAgentInfo>	posted=
				tracker.broadcastMessage(data);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder(Byte.SIZE + StringUtil.DEFAULT_SIZE)
						.append("sendCollectedData(").append(data).append(")")
						.append(" posted to ").append(posted.size()).append(" tracked agents")
						.toString());
		}
	}

	/**
	 * Parses the request message that carries data and then queues it for handling
	 * by this receiver. Expects a response in the form of
	 * 0 or more messages to be sent back to the originating agent
	 * @param request The {@link HttpServletRequest} carrying the incoming message
	 * @param response The {@link HttpServletResponse} to be used to send outgoing messages
	 * @return The {@link TrackedAgentInfo} associated with the source of the incoming message
	 * @throws IOException if the request is malformed or failed to be handled
	 * @see #handleIncomingMessage(String, TrackedAgentInfo, Serializable, HttpServletResponse)
	 */
    public TrackedAgentInfo handleIncomingRequest (HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// Both headers are required. A missing or empty one fails with StreamCorruptedException,
    	// which the servlet turns into status 500.
    	final String	client=request.getRemoteAddr();
    	final String	agentId=request.getHeader("X-Insight-Dispatch-Agent-Id");
    	if (StringUtil.isEmpty(agentId)) {
    		throw new StreamCorruptedException("handleIncomingRequest(" + client + ") Missing agent ID");
    	}

    	final String	encoderURI=request.getHeader("X-Insight-Dispatch-Encoder-URI");
    	if (StringUtil.isEmpty(encoderURI)) {
    		throw new StreamCorruptedException("handleIncomingRequest(" + client + ")" + "[" + agentId + "] Missing encoder URI");
    	}

    	final IncomingMessagesTracker	tracker;
    	synchronized(trackerInstance) {
			if ((tracker=trackerInstance.get()) == null) {
				throw new ProtocolException("Tracker not initialized yet");
			}
		}

    	try {
    		final TrackedAgentInfo	info=tracker.resolveTrackedAgentInfo(agentId, encoderURI);
    		final Decoder			dec=info.getDecoder();
    		if (!(dec instanceof StreamDecoder)) {
    			throw new UnsupportedOperationException("handleIncomingRequest(" + client + ")"
    					+ "[" + agentId + "]"
    					+ "[" + encoderURI + "] not a stream encoder");
    		}
    		
    		EncodeHeadersAccessor	hdrs=new EncodeHeadersAccessor() {
				@Override
				public Collection<String> getHeadersNames() {
					return Collections.list(request.getHeaderNames());
				}

				@Override
				public List<String> getHeaderValues(String name) {
					return Collections.list(request.getHeaders(name));
				}

				@Override
				public String getHeaderValue(String name) {
					return request.getHeader(name);
				}
    		};
    		// The input is closed once the message is decoded, before the response is written.
    		InputStream	in=request.getInputStream();
    		Serializable	message;
    		try {
    			message = ((StreamDecoder) dec).decodeObject(hdrs, in, true);
    		} finally {
    			in.close();
    		}

    		handleIncomingMessage(client, info, message, response);
    		return info;
    	} catch(Exception e) {
    		if (e instanceof IOException) {
    			throw (IOException) e;
    		}

			throw new ProtocolException(new StringBuilder(StringUtil.DEFAULT_SIZE + Integer.SIZE)
									.append("handleIncomingRequest(").append(client).append(")")
									.append("[").append(agentId).append("]")
									.append("[").append(encoderURI).append("]")
									.append(" failed (").append(e.getClass().getSimpleName()).append(")")
									.append(" to publish incoming message: ").append(e.getMessage())
									.toString());
    	}
    }
    
    /**
     * (Tries to) post the event to the local agent's event consumers and returns
     * a list of pending messages that the {@link TrackedAgentInfo} may have
     * @param client The source's network endpoint
     * @param info The {@link TrackedAgentInfo} registered for the source
     * @param message The incoming event
     * @param response The {@link HttpServletResponse} to be used to dispatch any outgoing
     * messages to be sent back to the originator. If there are any outgoing
     * messages, then a new message is sent back that encapsulates them in the following
     * manner:
     * <UL>
     *    <LI>if only one outgoing message, it is treated "as is".</LI>
     *    <LI>if more than one outgoing message, then they are encapsulated into an
     *    {@link AggregatedCollectionData} before transmission</LI>
     * </UL>
     * 
     * The status of the response is set to {@link HttpServletResponse#SC_OK OK} if there
     * was a response, and to {@link HttpServletResponse#SC_NO_CONTENT NO CONTENT} if
     * there was no response.
	 */
	protected List<Serializable> handleIncomingMessage (String client, TrackedAgentInfo info,
														Serializable message, final HttpServletResponse response)
					throws Exception {
		// The message is only queued here. The scheduled thread handles it later, after this
		// request has returned.
		synchronized(pendingMessages) {
			pendingMessages.add(message);
		}

		final boolean	signalled=signalLock.offer();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder(StringUtil.DEFAULT_SIZE + Byte.SIZE + StringUtil.DEFAULT_SIZE)
				.append("handleIncomingMessage(").append(client).append(")")
				.append("[").append(info.getServerName()).append("]")
				.append(" signal=").append(signalled)
				.toString());
		}

		final List<Serializable> outgoing=info.drainOutgoing();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder(StringUtil.DEFAULT_SIZE + StringUtil.DEFAULT_SIZE + Integer.SIZE)
							.append("handleIncomingMessage(").append(client).append(")")
							.append("[").append(info.getServerName()).append("]")
							.append(" manage ").append(outgoing.size()).append(" outgoing messages")
							.toString());
		}

		Serializable	payload;
		// An empty outgoing list gives 204 and no body. One message is sent as is; two or more are
		// wrapped in an AggregatedCollectionData carrying the server name and client.
		if (ListUtil.size(outgoing) <= 0) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);	// nothing to send back
		} else {
			if (outgoing.size() == 1) {
				payload = outgoing.get(0);
			} else {
				payload = new AggregatedCollectionData(info.getServerName(), client, outgoing);
			}

			Encoder	enc=info.getEncoder();
			// This check comes before the status is set, so the exception leaves the response
			// uncommitted and the servlet can still set 500.
			if (!(enc instanceof StreamEncoder)) {
				throw new UnsupportedOperationException("handleIncomingMessage(" + client + ")"
						+ "[" + info.getServerName() + "]"
						+ "[" + info.getEncoderURI() + "] not a stream decoder");
			}
			
			// The status and encoder headers must be set before the output stream is written,
			// since writing can commit the response.
			response.setStatus(HttpServletResponse.SC_OK);
			StreamEncoder	encoder=(StreamEncoder) enc;
			EncodeHeadersProvider	hdrs=new EncodeHeadersProvider() {
				@Override
				public void setHeader(String name, String value) {
					response.setHeader(name, value);
				}
				
				@Override
				public void addHeader(String name, String value) {
					response.addHeader(name, value);
				}
			};
			encoder.prepareStreamHeaders(hdrs, payload);
			OutputStream	out=response.getOutputStream();
			try {
				encoder.encodeObject(out, payload, true);
			} finally {
				out.close();
			}
		}

		// The drained messages are returned whether or not a body was written.
		return outgoing;
	}
}
