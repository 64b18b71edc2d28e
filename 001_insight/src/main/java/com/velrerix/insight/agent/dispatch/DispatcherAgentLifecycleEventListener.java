/*
 * Reacts to application lifecycle notifications by making sure the dispatch heartbeat is running
 * and then sending a ping through the dispatcher context. Creating the listener registers an agent
 * node with the default class loader for this class. Heartbeat start, heartbeat stop and ping
 * failures are logged as warnings rather than propagated to the caller.
 */
package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.InsightAgentClassloadingHelper;
import com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEvent;
import com.velrerix.insight.InsightNodeType;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.util.ClassUtil;

import java.util.logging.Logger;

public class DispatcherAgentLifecycleEventListener implements InsightAgentClassloadingHelper.LifecycleEventListener {
	private final Logger logger=Logger.getLogger(getClass().getName());
	public DispatcherAgentLifecycleEventListener ()
	{
		final ClassLoader cl=ClassUtil.getDefaultClassLoader(getClass());
		// Registration happens once per listener instance, before any lifecycle event can be
		// delivered.
		InsightNodeType.registerNode(InsightNodeType.AGENT, cl, false);
	}

	/*
	 * @see com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEventListener#notifyApplicationLifecycle(com.velrerix.insight.intercept.application.ApplicationName, com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEvent)
	 */
	@Override
	public void notifyApplicationLifecycle (ApplicationName app, LifecycleEvent event)
	{
		logger.info("notifyApplicationLifecycle(" + app + ")[" + event + "]");
		// UNKNOWN is handled the same as START; any other event is only logged.
		if ((LifecycleEvent.START == event) || (LifecycleEvent.UNKNOWN == event))
			handleStartEvent(app, event);
	}

	protected void handleStartEvent (ApplicationName app, LifecycleEvent event)
	{
		final DispatchAgentHeartbeater heartbeater=DispatchAgentHeartbeater.getInstance();
		// The heartbeat is started only when not already running, so repeated start events leave a
		// running heartbeater alone.
		if (!heartbeater.isRunning())
		{
			try
			{
				heartbeater.start();
			}
			catch(Exception e)
			{
				logger.warning("handleStartEvent(" + app + ")[" + event + "]" + " failed (" + e.getClass().getSimpleName() + ")" + " to start heartbeat: " + e.getMessage());
				try
				{
					// A failed start is followed by a stop call; if stopping also fails, that
					// failure is only logged.
					heartbeater.stop();
				}
				catch(Exception t)
				{
					logger.warning("handleStartEvent(" + app + ")[" + event + "]" + " failed (" + t.getClass().getSimpleName() + ")" + " to stop heartbeat: " + t.getMessage());
				}
			}
		}

		final DispatcherContext		context=DispatcherContext.getInstance();
		// The ping is sent whether or not the heartbeat started; sendPing builds the transport
		// lazily on first use and rethrows send failures as IOException, which is caught here.
		try
		{
			context.sendPing("handleStartEvent(" + app + ")[" + event + "]");
		}
		catch(Exception e)
		{
			logger.warning("handleStartEvent(" + app + ")[" + event + "]" + " failed (" + e.getClass().getSimpleName() + ")" + " to send ping: " + e.getMessage());
		}
	}
}
