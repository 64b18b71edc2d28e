package com.velrerix.insight.agent.dispatch;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Used to abstract the scheduler for heartbeat task
 * 
 */
public interface DispatchAgentScheduler {
	ScheduledExecutorService createExecutorService();
	/**
	 * The period is in milliseconds, as the default implementation schedules it with
	 * TimeUnit.MILLISECONDS.
	 */
	Future<?> schedule(ScheduledExecutorService service, Runnable task, long heartbeatPeriod);
}
