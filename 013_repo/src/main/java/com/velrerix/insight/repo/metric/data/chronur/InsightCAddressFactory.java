package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.repo.metric.data.chronur.dim.AppMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;

/**
 * Creates {@link InsightCAddress} objects from the given dimension members.
 *
 */
public interface InsightCAddressFactory {
    /**
     * Returns the {@link InsightCAddress} matching the provided args.
     *
     * @param dataType
     *            the dataType part of the address (required)
     * @param metric
     *            Part of the address (required)
     * @param server
     *            Part of the address (required)
     * @param app
     *            Part of the address (required)
     * @param endPoint
     *            Part of the address (required)
     * @param extResource
     *            Part of the address.
     * @return Non-null address
     */
    public InsightCAddress getAddress(DataTypeMember dataType, MetricMember metric, ServerMember server, AppMember app,
            EndPointMember endPoint, ExternalResourceMember extResource);

    /**
     * Returns the {@link InsightCAddress} matching the provided args.
     *
     * @param dataType
     *            the dataType part of the address (required)
     * @param metric
     *            Part of the address (required)
     * @param server
     *            Part of the address (required)
     * @param app
     *            Part of the address (required)
     * @param endPoint
     *            Part of the address (required)
     * @param extResource
     *            Part of the address.
     * @param time
     *            Part of the address.
     * @return Non-null address
     */
    public InsightCAddressWithTime getAddress(DataTypeMember dataType, MetricMember metric, ServerMember server,
            AppMember app, EndPointMember endPoint, ExternalResourceMember extResource, TimeMember time);
}
