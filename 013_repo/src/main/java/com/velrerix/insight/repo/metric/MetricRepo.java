package com.velrerix.insight.repo.metric;

/**
 * Marker Interface for all repositories that store meta data about
 * metrics
 */
public interface MetricRepo extends MetricProvider {
}
