/*
 * Builds cube addresses from dimension members, with or without a time member. Each address gets
 * this factory as its first argument, along with the data type, metric, server, app, end-point and
 * external-resource members in that order.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;

@InsightComponent
public class SimpleInsightCAddressFactory implements InsightCAddressFactory {
    public SimpleInsightCAddressFactory() {
        super();
    }

    @Override
    public InsightCAddress getAddress(DataTypeMember dataType, MetricMember metric,
    									ServerMember server, AppMember app,
    									EndPointMember endPoint, ExternalResourceMember extResource) {
        return new InsightCAddress(this, dataType, metric, server, app, endPoint, extResource);
    }

    /**
     * The timed form takes the same members plus a time member; the cube manager and fetcher
     * derive timed addresses through withTime.
     */
    @Override
    public InsightCAddressWithTime getAddress(DataTypeMember dataType, MetricMember metric,
    										ServerMember server, AppMember app,
    										EndPointMember endPoint, ExternalResourceMember extResources,
    										TimeMember time) {
        return new InsightCAddressWithTime(this, dataType, metric, server, app, endPoint, extResources, time);
    }
}
