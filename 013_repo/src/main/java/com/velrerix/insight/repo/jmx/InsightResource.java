/*
 * MXBean form of the resource management bean. All of its behaviour comes from
 * InsightResourceBase.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.resource.ResourceRepo;

import org.springframework.beans.factory.annotation.Autowired;

public class InsightResource extends InsightResourceBase implements InsightResourceMXBean {
    public InsightResource() {
        super();
    }

    /**
     * Spring injects the metric data repo and resource repo through this constructor.
     */
    @Autowired
    public InsightResource(MetricDataRepo repo, ResourceRepo resourceRepo) {
        super(repo, resourceRepo);
    }
}
