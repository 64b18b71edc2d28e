/*
 * Sends periodic heartbeats over whichever collection-data transport is current, from one
 * scheduled thread, and reacts to configuration sync messages that come back over that transport.
 * start() checks the registered node types, a sticky override, whether the transport already beats
 * on its own and an enable switch. It then builds a helper and runtime state, registers as a
 * transport listener and schedules run() at a fixed rate. handleData folds each sync message into
 * the runtime state and forwards it to the helper; stop() and application shutdown cancel the
 * schedule. The scheduler reference is both the running flag, non-null while scheduled, and the
 * lock guarding helper and runtimeState.
 */
package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.InsightAgentClassloadingHelper;
import com.velrerix.insight.InsightNodeType;
import com.velrerix.insight.agent.AgentHeartbeatProvider;
import com.velrerix.insight.agent.config.InsightAgentConfig;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportProvider;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.concurrent.InsightExecutors;
import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A heartbeat mechanism that relies on the {@link CollectionDataTransport} internally
 * to dispatch the temporary messages if a transport is registered with the {@link DispatcherContext}.
 * However, if such a transport exists <U>and</U> it is also a {@link AgentHeartbeatProvider} 
 * then no heartbeat is dispatched since it is naturally assumed that the transport itself has
 * its own heartbeat mechanism which should be used instead.
 * <P>The default implementation deploys a single-threaded executor service for the heartbeat
 * task and the rate of the heartbeat is taken from the {@link InsightAgentConfig#getHeartbeat()}
 * value.</P>
 * 
 */
public class DispatchAgentHeartbeater
		implements AgentHeartbeatProvider, CollectionDataTransportListener, Callable<Void>,
				InsightAgentClassloadingHelper.LifecycleEventListener {
	/**
	 * Created in start() and shut down only by handleShutdownEvent; stop() cancels the task but
	 * leaves this executor alive.
	 */
	ScheduledExecutorService execService;

	/**
	 * Holder idiom: by the JVM's class-initialization rules the singleton is built once, on the
	 * first getInstance() call.
	 */
	private static class LazyFieldHolder {
		private static DispatchAgentHeartbeater instance = new DispatchAgentHeartbeater();
	}

	/**
	 * @return Singleton instance - never {@code null}
	 */
	public static final DispatchAgentHeartbeater getInstance() {
		return LazyFieldHolder.instance;
	}

	/**
	 * Looks the transport up in DispatcherContext on every call rather than caching it, so run(),
	 * start() and stop() each see whatever transport is registered at that moment.
	 */
	CollectionDataTransportProvider provider = new CollectionDataTransportProvider() {
		@Override
		public CollectionDataTransport getCollectionDataTransport() {
			DispatcherContext context = DispatcherContext.getInstance();
			return context.getCollectionDataTransport();
		}
	};

	DispatchAgentScheduler scheduleService = new DispatchAgentScheduler() {
		@Override
		public ScheduledExecutorService createExecutorService() {
			return InsightExecutors.newSingleThreadScheduledExecutor(DispatchAgentHeartbeater.class);
		}

		@Override
		public Future<?> schedule(ScheduledExecutorService service, Runnable task, long heartbeatPeriod) {
			// The initial delay equals the period, and the period is taken as milliseconds, so
			// with a heartbeat of 30000 the first beat runs 30 s after start and then every 30 s.
			return service.scheduleAtFixedRate(task, heartbeatPeriod, heartbeatPeriod, TimeUnit.MILLISECONDS);
		}
	};

	/**
	 * Reads through to the DispatchConfiguration singleton on each call, so the sticky flag
	 * reflects the configuration as it stands when checked.
	 */
	NamedPropertySource configAccess = new NamedPropertySource() {
		@Override
		public String getProperty(String name) {
			return getProperty(name, null);
		}

		@Override
		public String getProperty(String name, String defaultValue) {
			DispatchConfiguration configInstance = DispatchConfiguration.getInstance();
			return configInstance.getProperty(name, defaultValue);
		}

		@Override
		public Collection<String> getPropertyNames() {
			DispatchConfiguration configInstance = DispatchConfiguration.getInstance();
			return configInstance.getPropertyNames();
		}
	};

	private final Logger logger = Logger.getLogger(getClass().getName());
	private DispatchAgentHeartbeatHelper helper;
	private InsightAgentRuntimeState runtimeState;
	/**
	 * Holds the scheduled future, non-null only while running; its monitor also serializes start,
	 * stop and every replacement of helper and runtimeState.
	 */
	private final AtomicReference<Future<?>> scheduler = new AtomicReference<Future<?>>(null);

	/**
	 * Name of the configuration property that can be used to "force" a heartbeat output to be
	 * sent regardless of any conditions that may be in effect, such as, sending data when running in
	 * context of an {@code analyzer} node
	 */
	static final String STICKY_HEARTBEAT_PROP = "insight.dispatch.agent.sticky.heartbeat";

	DispatchAgentHeartbeater() {
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Thread curThread = Thread.currentThread();
		// Renames the pool thread to the class's simple name on each beat.
		curThread.setName(getClass().getSimpleName());

		try {
			CollectionDataTransport transport = provider.getCollectionDataTransport();
			// helper is assigned in start() before the task is scheduled, so it is set by the time
			// any beat runs.
			helper.beat(transport);
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Failed(" + e.getClass().getSimpleName() + ")"
								+ " to execute heartbeat: " + e.getMessage());
			}
			configChanged(runtimeState);	// the state it may have carried goes with the next beat
		}
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener#handleData(com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport, java.io.Serializable)
	 */
	@Override
	public void handleData(CollectionDataTransport transport, Serializable data) {
		// Other message types, and any message arriving while nothing is scheduled, are ignored.
		if ((data instanceof SyncAgentConfigCollectionData) && isRunning()) {
			SyncAgentConfigCollectionData message = (SyncAgentConfigCollectionData) data;
			Map<CollectionSettingName, ? extends Serializable> globals = message.getGlobalSettingsMap();

			// With no helper or no server name only the global settings apply; the agent-specific
			// map is looked up by this server's name.
			ServerName serverName = (helper == null) ? null : helper.getServerName();
			Map<CollectionSettingName, ? extends Serializable> locals =
					(serverName == null) ? Collections.<CollectionSettingName, Serializable>emptyMap()
										 : message.getAgentSettingsMap(serverName);
			synchronized(scheduler) {
				// Order matters: locals are applied after globals, so an agent-specific setting
				// wins over a global one of the same name. The state object is replaced under the
				// lock, not mutated.
				runtimeState = runtimeState.withMaxTracesSentPerMinute(message.getAdvisedMaxTracesToSend())
										   .withCollectionSettings(globals)
										   .withCollectionSettings(locals)
										   .withAdditionalProperties(message.getExtraRuntimeProperties());
			}

			// Passes the state just built, which passes the identity check in configChanged, so
			// the helper receives it.
			configChanged(runtimeState);
			if (helper != null) {
				helper.handleData(transport, message);
			}
		}
	}

	/*
	 * @see com.velrerix.insight.agent.AgentHeartbeatProvider#configChanged(com.velrerix.insight.agent.config.InsightAgentRuntimeState)
	 */
	@Override
	public void configChanged(InsightAgentRuntimeState agentConfig) {
		synchronized(scheduler) {
			// Identity comparison: only the state object currently held is forwarded, so a stale
			// or different state is ignored, as are calls before start() or after stop().
			if ((helper != null) && isRunning() && (agentConfig == runtimeState)) {
				helper.configChanged(agentConfig);
			}
		}
	}

	/*
	 * @see com.velrerix.insight.agent.AgentHeartbeatProvider#start()
	 */
	@Override
	public void start() throws Exception {
		// Drops any earlier node-type registration so the add at the end of a successful start
		// never registers twice.
		InsightNodeType.removeListener(this);

		// With an analyzer or dashboard node present, no heartbeat starts unless the sticky
		// property is true.
		if (!validateCurrentRegisteredNodes() && !isStickyAgentHeartbeat()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("start() - running in context of " + InsightNodeType.getRegisteredNodes());
			}
			return;
		}

		CollectionDataTransport transport = provider.getCollectionDataTransport();
		// A transport that is itself a heartbeat provider is left to beat on its own, again unless
		// sticky.
		if ((transport instanceof AgentHeartbeatProvider) && (!isStickyAgentHeartbeat())) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("start() - transport=" + transport + " is already a heartbeat provider");
			}
			return;
		}
		
		DispatchConfiguration configInstance = DispatchConfiguration.getInstance();
		// The switch defaults to true, so only an explicit false setting turns the heartbeat off.
		if (!PropertiesUtil.getBooleanProperty(configInstance, "insight.agent.heartbeater.enabled", true)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("start() - agent heartbeat disabled by user configuration");
			}
			return;
		}

		InsightAgentConfig config = configInstance.getInsightAgentConfig();
		long heartbeatPeriod = config.getHeartbeat();
		DispatcherContext context = DispatcherContext.getInstance();
		ServerName serverName = context.getServerName();
		String serverLabel = context.getServerLabel();
		CollectionSettingsRegistry registry = CollectionSettingsRegistry.getInstance();
		InsightAgentClassloadingHelper clHelper = InsightAgentClassloadingHelper.getInstance();
		boolean registered;

		synchronized (scheduler) {
			// A second start() while scheduled returns here, leaving the existing schedule, helper
			// and state untouched.
			if (scheduler.get() != null) {
				return; // already scheduled/running
			}

			helper = new DispatchAgentHeartbeatHelper(config, context, registry);
			runtimeState = helper.getRuntimeState();
			// Registration must succeed before anything is scheduled; when it fails the exception
			// leaves scheduler null, so isRunning() stays false.
			if (!transport.addCollectionDataTransportListener(this)) {
				throw new IllegalStateException("Failed to register as transport listener");
			}

			// Each successful start builds a new single-thread executor.
			execService = scheduleService.createExecutorService();
			registered = clHelper.registerLifecyleEventListener(this);
			Future<?> future = scheduleService.schedule(execService, this, heartbeatPeriod);
			scheduler.set(future);
		}

		// A failed lifecycle registration is only logged after the lock is released; the heartbeat
		// keeps running regardless.
		if (!registered) {
			logger.warning("Failed to register for shutdown event(s)");
		}
		
		// Added only once the schedule is in place; stop() removes it again.
		InsightNodeType.addListener(this);

		try {
			// A failed start ping is only logged; the schedule stays in place.
			transport.sendCollectedData(new PingCollectionData(serverName, serverLabel, "Started heartbeat"));
		} catch (Exception e) {
			logger.warning("Failed (" + e.getClass().getSimpleName() + ")"
					+ " to send start ping: " + e.getMessage());
		}
	}

	/*
	 * @see com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEventListener#notifyApplicationLifecycle(com.velrerix.insight.intercept.application.ApplicationName, com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEvent)
	 */
	@Override
	public void notifyApplicationLifecycle(ApplicationName app, InsightAgentClassloadingHelper.LifecycleEvent event) {
		// Only the application that holds the heartbeater stops it: the agent's own, on the system
		// class path, serves all the applications.
		InsightClassLoader owner = ClassLoaderUtils.findInsightWeavingClassLoader(getClass().getClassLoader());
		// A null owner, meaning the class was not loaded through an Insight weaving class loader,
		// means no lifecycle event stops the heartbeat.
		if (InsightAgentClassloadingHelper.LifecycleEvent.SHUTDOWN.equals(event) && (owner != null) && owner.getApplicationName().equals(app)) {
			handleShutdownEvent(app, event);
		}
	}

	/*
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Void call() throws Exception {
		// The same gate as start(): stops unless the node check passes or sticky is set; the
		// result is always null.
		if (!validateCurrentRegisteredNodes() && !isStickyAgentHeartbeat()) {
			stop();
		}

		return null;
	}

	@Override
	public boolean isRunning() {
		// Locked read so the answer agrees with the locked writes in start() and stop().
		synchronized (scheduler) {
			return scheduler.get() != null;
		}
	}

	protected boolean validateCurrentRegisteredNodes() {
		/*
		 * Skip the heartbeat data if "analyzer" or "dashboard" nodes are present
		 */
		if (InsightNodeType.isRegisteredNode(InsightNodeType.ANALYZER)
		 || InsightNodeType.isRegisteredNode(InsightNodeType.DASHBOARD)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stops the heartbeat, then unregisters from lifecycle events, then kills the executor; a
	 * failing stop() is logged and the later steps still run.
	 */
	protected void handleShutdownEvent(ApplicationName app, InsightAgentClassloadingHelper.LifecycleEvent event) {
		try {
			stop();
			logger.info("handleShutdownEvent(" + app + ")[" + event + "] stopped heartbeat");
		} catch (Exception e) {
			logger.warning("handleShutdownEvent(" + app + ")[" + event + "]"
					+ " failed (" + e.getClass().getSimpleName() + ")"
					+ " to stop heartbeat: " + e.getMessage());
		}

		InsightAgentClassloadingHelper clHelper = InsightAgentClassloadingHelper.getInstance();
		if (clHelper.unregisterLifecyleEventListener(this)) {
			logger.info("Unregistered lifecycle listener");
		}

		if (execService != null) {
			// shutdownNow interrupts a beat in progress; because stop() has already cleared the
			// future, a later start() creates a fresh executor.
			execService.shutdownNow();
		}
	}

	@Override
	public void stop() throws Exception {
		// Listener removals run even when nothing is scheduled, so calling stop() twice only
		// repeats harmless removals.
		if (InsightNodeType.removeListener(this)) {
			logger.info("stop() - removed InsightNodeType listener");
		}

		CollectionDataTransport transport = provider.getCollectionDataTransport();
		if (transport.removeCollectionDataTransportListener(this)) {
			logger.info("stop() - removed CollectionDataTransportListener listener");
		}
		
		Future<?> future;
		synchronized(scheduler) {
			// getAndSet under the lock hands the future to exactly one caller, so with concurrent
			// stops only one cancels it and sends the stop ping.
			future = scheduler.getAndSet(null);
		}
		if (future != null) {
			// cancel(false) lets a beat already running finish; it returns false when the task had
			// already completed or been cancelled.
			if (future.cancel(false)) {
				logger.info("Heartbeater successfully stoped");
			} else {
				logger.warning("Heartbeater stopped on its own (!?)");
			}

			DispatcherContext context = DispatcherContext.getInstance();
			PingCollectionData message = new PingCollectionData(context.getServerName(), context.getServerLabel(), "Stopped heartbeat");
			try {
				transport.sendCollectedData(message);
			} catch (Exception e) {
				logger.warning("Failed (" + e.getClass().getSimpleName() + ")"
						+ " to send start ping: " + e.getMessage());
			}
		}
	}

	private boolean isStickyAgentHeartbeat() {
		// A missing property reads as "false", and Boolean.parseBoolean accepts only "true" in any
		// letter case, so a value such as "yes" leaves sticky off.
		String value = configAccess.getProperty(DispatchAgentHeartbeater.STICKY_HEARTBEAT_PROP, "false");
		return Boolean.parseBoolean(value);
	}
}
