/*
 * Plain MBean form of the resource management bean. It shares InsightResourceBase and takes the
 * same constructors as the MXBean form.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.resource.ResourceRepo;

import org.springframework.beans.factory.annotation.Autowired;

public class InsightResourceLegacy extends InsightResourceBase implements InsightResourceLegacyMBean  {

    public InsightResourceLegacy() {
        super();
    }

    /**
     * Spring injects both repos here, just as for the MXBean form.
     */
    @Autowired
    public InsightResourceLegacy(MetricDataRepo repo, ResourceRepo resourceRepo) {
        super(repo, resourceRepo);
    }

}
