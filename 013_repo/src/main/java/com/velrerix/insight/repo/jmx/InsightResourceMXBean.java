package com.velrerix.insight.repo.jmx;

/**
 * MXBean variant of the resource interface, used when the MBeanServer supports MXBeans.
 */
public interface InsightResourceMXBean extends InsightResourceMBeanBase {
    
}
