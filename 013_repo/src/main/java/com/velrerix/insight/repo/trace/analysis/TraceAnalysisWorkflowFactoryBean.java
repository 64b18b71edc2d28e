/*
 * Builds the trace-analysis workflow that the Spring container hands out. The workflow is
 * assembled from an analysis service, a trace filter made from the repository configuration, the
 * command generators and any metrics generators. Every collaborator is fixed at construction
 * except the metrics generators, which arrive through an optional setter. getObject makes a new
 * workflow from the current fields, and isSingleton tells Spring to cache that result.
 */
package com.velrerix.insight.repo.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.intercept.metrics.MetricsGenerator;
import com.velrerix.insight.trace.TraceFilter;
import com.velrerix.insight.trace.TraceFilterListFactory;
import com.velrerix.insight.trace.analysis.CommandGenerator;
import com.velrerix.insight.trace.analysis.TraceAnalysisService;
import com.velrerix.insight.trace.analysis.TraceAnalysisWorkflow;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class TraceAnalysisWorkflowFactoryBean implements FactoryBean<TraceAnalysisWorkflow> {

    private TraceAnalysisService analysisService;
    private TraceFilterListFactory filterFactory;
    /**
     * Spring fills this with the beans matching the generic type, and it is passed through
     * unchanged.
     */
    private Collection<? extends CommandGenerator<? extends Command>> commandGenerators;
    /**
     * Starts empty so the workflow still gets a non-null collection when no metrics generator bean
     * exists and the optional setter is never called.
     */
    private Collection<? extends MetricsGenerator> metricsGenerators =
            new ArrayList<MetricsGenerator>();
    private InsightConfig config;

    @Autowired
    public TraceAnalysisWorkflowFactoryBean(TraceAnalysisService service,
            TraceFilterListFactory filter,
            Collection<? extends CommandGenerator<? extends Command>> generators,
            InsightConfig insightConfig) {
        this.analysisService = service;
        this.filterFactory = filter;
        this.commandGenerators = generators;
        this.config = insightConfig;
    }

    @Autowired(required = false)
    public void setMetricsGenerators(
            Collection<? extends MetricsGenerator> generators) {
        this.metricsGenerators = generators;
    }

    @Override
    public TraceAnalysisWorkflow getObject() throws Exception {
        // The filter factory's result is cast to TraceFilter, so a result of another type throws
        // ClassCastException here.
        return new TraceAnalysisWorkflow(
                (TraceFilter) filterFactory.createFromRepoConfig(config),
                analysisService,
                commandGenerators,
                metricsGenerators);
    }

    @Override
    public Class<? extends TraceAnalysisWorkflow> getObjectType() {
        return TraceAnalysisWorkflow.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

}
