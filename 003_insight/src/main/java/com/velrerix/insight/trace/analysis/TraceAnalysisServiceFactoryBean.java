/*
 * Builds the singleton TraceAnalysisService from injected collaborators, wrapping the optional
 * list of error analyzers in a MultiTraceErrorAnalyzer. The service is created without an end
 * point analyzer, so it builds one lazily from the registry.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.config.ThisServerResource;
import com.velrerix.insight.intercept.endpoint.EndPointAnalyzer;
import com.velrerix.insight.intercept.trace.TraceErrorAnalyzer;
import com.velrerix.insight.trace.tag.TraceTagAnalyzer;

import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class TraceAnalysisServiceFactoryBean implements FactoryBean<TraceAnalysisService> {
	@Autowired(required = false)
	private List<EndPointAnalyzer>	endPointAnalyzers;
	@Autowired(required=false)
	private List<TraceErrorAnalyzer>	errorAnalyzers;
	@Autowired
	private TraceTagAnalyzer tagAnalyzer;
	@Autowired
	private ThisServerResource me;
	@Autowired
	private TopographyAnalysisService topographyAnalysisService;
	@Autowired
	private TraceSourceAnalysisService sourceAnalysisService;

	@Override
	public TraceAnalysisService getObject() throws Exception {
		TraceAnalysisService	service = new TraceAnalysisService(me.getServer(),
				new MultiTraceErrorAnalyzer(errorAnalyzers),
				tagAnalyzer, topographyAnalysisService, sourceAnalysisService);
		// Spring does not run lifecycle callbacks on objects a FactoryBean returns, so the
		// resolver default is registered here.
		service.afterPropertiesSet();
		return service;
	}

	@Override
	public Class<? extends TraceAnalysisService> getObjectType() {
		return TraceAnalysisService.class;
	}

	@Override
	public boolean isSingleton() {
		// The container caches the first object returned, so getObject runs once.
		return true;
	}
}
