/*
 * Applies a tag-sync command by passing its metric key, tag name and value straight to the metric
 * data repository, which performs the tag update.
 */
package com.velrerix.insight.repo.metric.data.command;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.metric.data.command.SyncMetricDataTagCommand;
import com.velrerix.insight.repo.metric.MetricDataRepo;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sets a tag value
 */
@InsightComponent
public class MetricDataTagProcessor extends AbstractProcessor<SyncMetricDataTagCommand> {
    private MetricDataRepo repo;

    @Autowired
    public MetricDataTagProcessor(MetricDataRepo repo) {
        super(SyncMetricDataTagCommand.class);

        this.repo = repo;
    }

    @Override
    public void executeCommand(SyncMetricDataTagCommand command) {
        // No lookup or cast happens here; any check on key, name or value is left to the
        // repository.
        this.repo.setTag(command.getResourceMetricKey(), command.getTagName(), command.getValue());
    }
}
