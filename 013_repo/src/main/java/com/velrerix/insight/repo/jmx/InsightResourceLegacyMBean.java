package com.velrerix.insight.repo.jmx;

/**
 * Plain MBean variant of the resource interface, used when the MBeanServer does not support MXBeans.
 */
public interface InsightResourceLegacyMBean extends InsightResourceMBeanBase {
}
