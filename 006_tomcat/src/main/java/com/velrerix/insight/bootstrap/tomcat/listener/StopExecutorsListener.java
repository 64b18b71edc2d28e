/*
 * Calls InsightExecutors.shutdownAll when the Tomcat component this listener is registered on
 * fires its stop event, and ignores every other lifecycle event.
 */
package com.velrerix.insight.bootstrap.tomcat.listener;

import com.velrerix.insight.util.concurrent.InsightExecutors;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class StopExecutorsListener implements LifecycleListener {
	public StopExecutorsListener() {
		super();
	}
	
	@Override
	public void lifecycleEvent (LifecycleEvent event) {
		if (event == null) {
			return;
		}

		String	type=event.getType();
		// Only the exact STOP_EVENT type matches; before-stop, after-stop and other events fall
		// through without action.
		if (Lifecycle.STOP_EVENT.equals(type)) {
			InsightExecutors.shutdownAll();
		}
	}

}
