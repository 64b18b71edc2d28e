/*
 * Runs one scheduled worker that wakes each heartbeat period to beat the heartbeat helper and
 * flush all queued messages as one batch; it also wakes early when a new message is signalled.
 * start builds the helper and runtime state, registers this object as data and lifecycle listener,
 * and schedules run once after one period. run then loops until its thread is interrupted, which
 * stop causes by cancelling the future. The scheduler reference doubles as the lock guarding
 * helper, runtimeState and the running check; a non-null future means the loop is running.
 * Configuration syncs that come back in replies replace runtimeState and are pushed to the helper.
 */
package com.velrerix.insight.agent.dispatch.transport.impl;

import com.velrerix.insight.InsightAgentClassloadingHelper;
import com.velrerix.insight.agent.AgentHeartbeatProvider;
import com.velrerix.insight.agent.config.InsightAgentConfig;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.dispatch.DispatchAgentHeartbeatHelper;
import com.velrerix.insight.agent.dispatch.DispatchAgentScheduler;
import com.velrerix.insight.agent.dispatch.DispatchConfiguration;
import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.concurrent.InsightExecutors;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as a scheduler of new transmissions according to the set heartbeat
 *
 */

public abstract class AbstractAgentHeartbeatProviderTransport extends AbstractAsynchronousCollectionDataTransport
                    implements AgentHeartbeatProvider, CollectionDataTransportListener, InsightAgentClassloadingHelper.LifecycleEventListener {
    protected DispatchAgentHeartbeatHelper helper;
    protected InsightAgentRuntimeState runtimeState;
    /**
     * Holds the future of the running loop, and null when stopped. It is also the monitor for the
     * state changes below.
     */
    protected final AtomicReference<Future<?>> scheduler = new AtomicReference<Future<?>>(null);
    protected ScheduledExecutorService execService;
    /**
     * This field is protected and non-final, so it can be replaced before start. The default
     * schedules run once, after cycleTime milliseconds, on a single-thread executor.
     */
    protected DispatchAgentScheduler scheduleService=new DispatchAgentScheduler() {

        public ScheduledExecutorService createExecutorService() {
            return InsightExecutors.newSingleThreadScheduledExecutor(AbstractAgentHeartbeatProviderTransport.class);
        }
        public Future<?> schedule(ScheduledExecutorService executor, Runnable task, long cycleTime) {
            return executor.schedule(task, cycleTime, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Volatile because start writes these fields and the loop thread reads and writes them.
     * heartbeatPeriod is in milliseconds, as passed to the scheduler and to poll.
     */
    protected volatile long lastFlushTime, heartbeatPeriod;
    private volatile ServerName serverName;
    private volatile String serverLabel;

    protected AbstractAgentHeartbeatProviderTransport() {
        super();
    }

    /**
     * Loops till interrupted - on each iteration, pauses for as much as
     * the required heartbeat and generates the {@link #helper}'s beat
     */
    public void run() {
        Thread curThread = Thread.currentThread();
        curThread.setName(getClass().getSimpleName());
        logger.info("Started...");
        for (int cycleIndex=0;; cycleIndex++) {
            long now = System.currentTimeMillis();
            // Example: with heartbeatPeriod 5000 and lastFlushTime 2000 ms ago, toWait is 3000, so
            // the loop waits up to 3000 ms. Once 5000 ms have passed, toWait is 0 or less and a
            // flush happens.
            long waited = now - lastFlushTime, toWait = heartbeatPeriod - waited;
            if (toWait <= 0L) {
                try {
                    // A failed beat is only logged, so the flush and the loop still run.
                    helper.beat(this);
                } catch (Exception e) {
                    logger.warning("Unexpected heartbeat exception (" + e.getClass().getSimpleName() + "): "
                                + e.getMessage());
                }

                // Drained even when the queue is empty, so the subclass can receive an empty list.
                // CollectionData items come first, then the rest, each group in timestamp order.
                List<Serializable> messages = drainMessages();
                try {
                    sendAccumulatedMessages(getServerName(), getServerLabel(), messages);
                } catch (Exception e) {
                    logger.warning("Failed (" + e.getClass().getSimpleName() + ")" + " to flush "
                                + messages.size() + " messages:" + e.getMessage());
                    // Re-pushes the current runtime state to the helper so it goes out with the
                    // next beat. configChanged ignores the call unless the transport is still
                    // running.
                    configChanged(runtimeState);    // the state it may have carried goes with the next beat
                }

                // Uses the time taken before the beat and the send, so the next period is measured
                // from the start of this flush rather than its end.
                lastFlushTime = now;
                // Waits a full period now instead of reading the clock again.
                toWait = heartbeatPeriod;  // similar to executing a new loop
            }

            try {
                // Waits up to toWait for a new-message signal. A signal only runs the hook; the
                // next pass recomputes toWait from lastFlushTime, so the heartbeat timing is
                // unchanged.
                if (signalLock.poll(toWait, TimeUnit.MILLISECONDS)) {
                    handleNewMessageSignalled();
                }
            } catch (InterruptedException e) {
                logger.info("Interrupted after " + cycleIndex + " cycles");
                // Restores the interrupt flag so code above run still sees the interrupt.
                curThread.interrupt();
                break;
            }
        }

        logger.info("Exited...");
    }

    protected ServerName getServerName() {
        return serverName;
    }

    protected String getServerLabel() {
        return serverLabel;
    }
    /*
     * @see com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEventListener#notifyApplicationLifecycle(com.velrerix.insight.intercept.application.ApplicationName, com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEvent)
     */
    public void notifyApplicationLifecycle(ApplicationName app, InsightAgentClassloadingHelper.LifecycleEvent event) {
        // Only the application that holds the transport stops it: the agent's own, on the system
        // class path, serves all the applications until the container stops its executors.
        InsightClassLoader owner = ClassLoaderUtils.findInsightWeavingClassLoader(getClass().getClassLoader());
        // Acts only on SHUTDOWN of the application whose weaving class loader loaded this class.
        // When no such loader is found (owner is null), the transport is never stopped this way.
        if (InsightAgentClassloadingHelper.LifecycleEvent.SHUTDOWN.equals(event) && (owner != null) && owner.getApplicationName().equals(app)) {
            handleShutdownEvent(app, event);
        }
    }

    /**
     * Applies a configuration sync that came back in a reply, as {@link com.velrerix.insight.agent.dispatch.DispatchAgentHeartbeater} does
     */
    public void handleData(CollectionDataTransport transport, Serializable data) {
        // Ignores anything other than configuration syncs, and any sync that arrives after stop.
        if ((data instanceof SyncAgentConfigCollectionData) && isRunning()) {
            SyncAgentConfigCollectionData message = (SyncAgentConfigCollectionData) data;
            // Each with call builds a new state from the previous one: global settings, then this
            // server's agent settings, then extra properties. Holding the lock keeps this
            // replacement from interleaving with configChanged's identity check.
            synchronized (scheduler) {
                runtimeState = runtimeState.withMaxTracesSentPerMinute(message.getAdvisedMaxTracesToSend())
                                           .withCollectionSettings(message.getGlobalSettingsMap())
                                           .withCollectionSettings(message.getAgentSettingsMap(getServerName()))
                                           .withAdditionalProperties(message.getExtraRuntimeProperties());
            }
            // Passes the field just set. If another sync replaced runtimeState in between,
            // configChanged's identity check drops this stale call.
            configChanged(runtimeState);
            helper.handleData(transport, message);
        }
    }

    protected void handleShutdownEvent(ApplicationName app, InsightAgentClassloadingHelper.LifecycleEvent event) {
        try {
            // Every shutdown step is attempted even if stopping fails, because the stop error is
            // only logged.
            stop();
            logger.info("handleShutdownEvent(" + app + ")[" + event + "] stopped");
        } catch (Exception e) {
            logger.warning("handleShutdownEvent(" + app + ")[" + event + "]" + " failed (" + e.getClass().getSimpleName() + ")"
                        + " to stop: " + e.getMessage());
        }

        InsightAgentClassloadingHelper clHelper = InsightAgentClassloadingHelper.getInstance();
        if (clHelper.unregisterLifecyleEventListener(this)) {
            logger.info("Unregistered lifecycle listener");
        }

        if (execService != null) {
            // shutdownNow interrupts any running task and discards pending ones.
            execService.shutdownNow();
        }
    }

    /**
     * Called by the {@link #run()} method when a new pending messages
     * signal is received while waiting for the next heartbeat
     */
    protected void handleNewMessageSignalled() {
        // do nothing - extensions can override as necessary
    }

    /**
     * Called on the loop thread once per heartbeat with the drained, possibly empty batch.
     * Exceptions are logged by run, which then re-pushes the runtime state.
     */
    protected abstract void sendAccumulatedMessages(ServerName serverName, String serverLabel, List<Serializable> messages)
                throws IOException;

    public void configChanged(InsightAgentRuntimeState agentConfig) {
        synchronized (scheduler) {
            // Only the state object currently held is forwarded. Any other instance, and any call
            // before start or after stop, is ignored.
            if ((helper == null) || (!isRunning())
                        || (agentConfig != runtimeState)) {
                return;
            }

            helper.configChanged(agentConfig);
        }
    }

    public void start() throws Exception {
        DispatchConfiguration configInstance = DispatchConfiguration.getInstance();
        InsightAgentConfig config = configInstance.getInsightAgentConfig();
        // These reads happen outside the lock, so a repeated start still refreshes
        // heartbeatPeriod, the server name and the label before returning early.
        heartbeatPeriod = config.getHeartbeat();

        DispatcherContext context = DispatcherContext.getInstance();
        serverName = context.getServerName();
        serverLabel = context.getServerLabel();
        InsightAgentClassloadingHelper clHelper = InsightAgentClassloadingHelper.getInstance();
        CollectionSettingsRegistry registry = CollectionSettingsRegistry.getInstance();

        boolean registered;
        synchronized (scheduler) {
            // A second start while running returns here without creating another helper or
            // executor.
            if (scheduler.get() != null) {
                return;
            }

            helper = new DispatchAgentHeartbeatHelper(config, context, registry);
            runtimeState = helper.getRuntimeState();
            addCollectionDataTransportListener(this);
            // The first period starts now, so the first beat happens about one heartbeat after
            // start.
            lastFlushTime = System.currentTimeMillis();
            execService = scheduleService.createExecutorService();

            registered = clHelper.registerLifecyleEventListener(this);
            // Scheduled once with a one-period delay; run loops on its own, so no repeating
            // schedule is used.
            Future<?> future = scheduleService.schedule(execService, this, heartbeatPeriod);
            scheduler.set(future);
        }

        // A failed registration is not fatal; the transport then simply is not stopped on
        // application shutdown.
        if (!registered) {
            logger.warning("Failed to register for lifecycle notifications");
        }
    }

    public boolean isRunning() {
        synchronized (scheduler) {
            return (scheduler.get() != null);
        }
    }

    public void stop() throws Exception {
        // The listener is detached before the future is cleared, so replies stop being handled
        // before the loop is cancelled.
        removeCollectionDataTransportListener(this);
        Future<?> future;
        synchronized (scheduler) {
            future = scheduler.getAndSet(null);
        }

        if (future != null) {
            // cancel(true) interrupts the loop thread, which makes poll throw InterruptedException
            // so run exits. A false result means the task had already finished or been cancelled.
            if (future.cancel(true)) {
                logger.info("Successfully stoped");
            } else {
                logger.warning("Stopped on its own (!?)");
            }
        }
    }
}
