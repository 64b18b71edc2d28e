/*
 * Base for the JMX resource beans. initialize binds a resource, derives its health key and builds
 * the list of metric keys to expose. Health and metric summaries are then computed over the 5, 15
 * and 60 minute windows ending at the moment of the call, and properties are read from the
 * resource repository. The two repositories come from the first constructor; the no-argument
 * constructor leaves them null. Every reporting method assumes initialize has already run.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.jmx.ResourceProperty;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.repo.metric.HealthMetricData;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.util.ExceptionUtils;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.time.TimeRange;
import com.velrerix.insight.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base-class of the JMX Insight resource beans, exposing a resource's label, health,
 * metric summaries and properties.
 *
 */
public abstract class InsightResourceBase implements InsightResourceMBeanBase {
    /**
     * 60 seconds expressed in milliseconds, used to turn minute intervals into time ranges.
     */
    private static long millisInMinute = TimeUtil.secondsToMillis(60);

    /**
     * These are the default intervals.  Their order is the order of the returned summaries.
     */
    public static final int[] DEFAULT_INTERVALS_MINUTES = { 5, 15, 60 };

    private final Logger log = LoggerFactory.getLogger(getClass());
    private transient MetricDataRepo repo;
    private transient ResourceRepo resourceRepo;
    private transient ResourceMetricKey healthKey;
    /**
     * One key per default metric, each bound to this resource. The summaries are produced in this
     * list's order.
     */
    private transient List<ResourceMetricKey> exposedMetrics;
    private Resource resource;

    public InsightResourceBase(MetricDataRepo metricDataRepo, ResourceRepo resourceRepo) {
        this.repo=metricDataRepo;
        this.resourceRepo=resourceRepo;
    }

    public InsightResourceBase(){}

    public void initialize(Resource r){
        this.resource=r;
        // The health key must be assigned before the default metric set is built, because that set
        // includes it.
        healthKey=r.getType().getHealthKey(r.getKey());
        initializeExposedMetrics(getDefaultExposedMetrics());
    }

    /**
     * Contains the counts, the three tag metrics and the health metric, plus endpoint response
     * time when the type is response-time aware, giving up to seven metrics.
     */
    Set<MetricKey> getDefaultExposedMetrics(){
        Set<MetricKey> res = ListUtil.asSet(
                Metrics.INVOCATION_COUNT,
                Metrics.ERROR_COUNT,
                NapdexTraceTagRule.TOLERATED_TAG.getMetricKey(),
                NapdexTraceTagRule.SATISFIED_TAG.getMetricKey(),
                NapdexTraceTagRule.FRUSTRATED_TAG.getMetricKey(),
                healthKey.getMetricKey()
        );

        if(resource.getType().isResponseTimeAware()){
            res.add(Metrics.ENDPOINT_RESPONSE_TIME);
        }

        return res;
    }

    void initializeExposedMetrics(Collection<MetricKey> metrics){
        ResourceKey rKey=resource.getKey();
        // Replaces any earlier list, so calling initialize again rebinds every metric to the new
        // resource.
        exposedMetrics=new ArrayList<ResourceMetricKey>(metrics.size());
        for(MetricKey metric:metrics) {
            exposedMetrics.add(ResourceMetricKey.valueOf(rKey,metric));
        }
    }

    /**
     * The resource that this represents.  DO NOT EXPOSE THIS VIA JMX.
     */
    public Resource getResource(){
        return resource;
    }

    public String getLabel() {
        return resource.getLabel();
    }

    public List<IntervalHealthSummary> getHealth(){
        try {
            List<IntervalHealthSummary> res=new ArrayList<IntervalHealthSummary>();
            // The cast requires the repository to return health data for the health key. A
            // ClassCastException is logged and rethrown below.
            HealthMetricData data = (HealthMetricData) repo.createOrGetMetricData(healthKey);
            // One timestamp is shared by all three windows, so they end at the same instant.
            long now = System.currentTimeMillis();
            for(int interval:DEFAULT_INTERVALS_MINUTES) {
                TimeRange range = getIntervalRange(interval, now);
                res.add(getHealth(range, data));
            }

            return res;
        } catch (Exception e) {
            log.warn("Unable ("+e.getClass().getSimpleName()+") to get health: "+e.getMessage(),e);
            // The failure is logged here and then rethrown as a runtime exception, so the JMX
            // caller still sees it.
            throw ExceptionUtils.toRuntimeException(e);
        }
    }

    IntervalHealthSummary getHealth(TimeRange range, HealthMetricData data){
        HealthSummary summary=data.getSummary(range);
        return new IntervalHealthSummary(range.getStart(),range.getEnd(),makeIntervalLabel(range),summary);
    }

    public List<IntervalMetricDataSummary> getMetricDataSummaries(){
        // One timestamp is used for every metric, so all summaries line up on the same window
        // ends.
        long now = System.currentTimeMillis();
        try {
            return getMetricDataSummaries(now, DEFAULT_INTERVALS_MINUTES);
        } catch (Exception e) {
            throw ExceptionUtils.toRuntimeException(e);
        }
    }

    public List<ResourceProperty> getProperties() {
        ResourceProperties rProps = resourceRepo.findResourceProperties(resource.getKey());
        // A resource with no stored properties yields an empty list instead of an error.
        if (null == rProps) {
            return Collections.emptyList();
        }
        
        List<KeyValPair<String, ResourceProperties.PropertyValue>> props=rProps.getProperties(false);
        List<ResourceProperty> res = new ArrayList<ResourceProperty>(props.size());
        for(KeyValPair<String,ResourceProperties.PropertyValue> p:props)
        {
        	// Only the key and the raw value of each property are kept.
        	ResourceProperty e = new ResourceProperty(p.getKey(),p.getValue().getValue());
        	res.add(e);
        }
        return res;
    }

    /**
     * Results are grouped by metric, then by interval in the given order; for example, six metrics
     * and three intervals give 18 entries.
     */
    List<IntervalMetricDataSummary> getMetricDataSummaries(long now, int[] intervals) {
        List<IntervalMetricDataSummary> res=new ArrayList<IntervalMetricDataSummary>();
        for(ResourceMetricKey rmKey:exposedMetrics){
            res.addAll(getMetricDataSummary(rmKey,now, intervals));
        }
        return res;
    }

    List<IntervalMetricDataSummary> getMetricDataSummary(ResourceMetricKey rmKey, long now, int[] intervals){
        List<IntervalMetricDataSummary> res=new ArrayList<IntervalMetricDataSummary>();
        // The data object is fetched once per key and reused for every interval.
        MetricData data = repo.createOrGetMetricData(rmKey);
        for(int interval:intervals){
            TimeRange range=getIntervalRange(interval,now);
            res.add(getMetric(rmKey.getMetricKey(),range,data));
        }
        return res;
    }

    IntervalMetricDataSummary getMetric(MetricKey key, TimeRange range, MetricData data){
        // The repository's data object decides how the range maps to a single value.
        double value=data.getValueRepresenting(range);
        String label=makeIntervalLabel(range);
        return new IntervalMetricDataSummary(key,range,value,label,data.getType());
    }

    private String makeIntervalLabel(TimeRange range) {
        // A 15-minute window is labelled "Last 15 minutes", taking the minute count from the range
        // itself.
        return "Last "+range.getDurationMinutes()+" minutes";
    }

    TimeRange getIntervalRange(int intervalMinutes, long nowMillis){
        // The int is widened to long before multiplying, so large intervals don't overflow. For
        // example, now = 1,000,000,000 and 5 minutes give a start of 999,700,000.
        long min_ago = nowMillis-intervalMinutes*millisInMinute;
        return TimeRange.milliTimeRange(min_ago,nowMillis);
    }

}
