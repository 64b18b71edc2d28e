/*
 * Exposes the process-wide InsightCapture to Spring as a singleton bean. The capture is read from
 * InsightCaptureHolder once, in the constructor, so getObject returns that same instance even if
 * the holder's capture changes afterwards.
 */
package com.velrerix.insight.repo.metric.capture.spring;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.metric.capture.InsightCapture;
import com.velrerix.insight.repo.metric.capture.InsightCaptureHolder;

import org.springframework.beans.factory.FactoryBean;

/**
 * Fetch the singleton capture
 */
@InsightComponent
public class InsightCaptureFactoryBean implements FactoryBean<InsightCapture> {
	private InsightCapture capture;
	
	public InsightCaptureFactoryBean() {
		this.capture = InsightCaptureHolder.getInstance().getCapture();
	}

	public InsightCapture getObject() throws Exception {
		return capture;
	}

	public Class<?> getObjectType() {
		return InsightCapture.class;
	}

	public boolean isSingleton() {
		return true;
	}
}
