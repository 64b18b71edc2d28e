package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.ProbeName;

/**
 * <p>
 * The default implementation of a Probe, and it's the one created by the
 * DefaultProbeFactory.
 * </p>
 */

public class SimpleProbe extends AbstractProbe
{

	/**
	 * Both hooks are empty, so this probe only fires events to its listener.
	 */
	public SimpleProbe(ProbeName name)
	{
		super(name);
	}

	@Override
	protected void beforeEntered()
	{
	}

	@Override
	protected void afterExited()
	{
	}	
}
