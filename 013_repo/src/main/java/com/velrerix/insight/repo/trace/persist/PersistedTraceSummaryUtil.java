/*
 * Turns persisted trace summaries into TraceSummary values and attaches a ContextualResourceLabel
 * built from resources looked up through ResourceDAO. For each summary, the typed names and
 * external-resource columns are read, then makeLabel looks up to three resources in turn: the
 * application endpoint, the external resource and the server. Each lookup adds that resource's
 * type and label to the result only when its input is non-null and the resource is found. The same
 * DAO instance, given at construction, serves every lookup.
 */
package com.velrerix.insight.repo.trace.persist;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.resource.persist.PersistedResource;
import com.velrerix.insight.repo.resource.persist.ResourceDAO;
import com.velrerix.insight.repo.trace.TraceSummary;
import com.velrerix.insight.resource.ApplicationEndPointResource;
import com.velrerix.insight.resource.ContextualResourceLabel;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.ServerResource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring builds this component and passes the ResourceDAO through the constructor.
 */
@InsightComponent
public class PersistedTraceSummaryUtil {

    private ResourceDAO dao;
    
    @Autowired
    public PersistedTraceSummaryUtil(ResourceDAO resourceDao) {
        this.dao=resourceDao;
    }

    /**
     * Converts a {@link List} of {@link PersistedTraceSummary} to a {@link List} of extended {@link TraceSummary}
     * Uses source list size for initial extended one
     * @param pSummaries source {@link PersistedTraceSummary} list - may not be {@code null}
     * @return new result {@link List}
     */
    public List<TraceSummary> convertPersistedSummaries(List<PersistedTraceSummary> pSummaries) {
        // Sized to the source list because exactly one result is added per source element, keeping
        // the source order.
        List<TraceSummary> res = new ArrayList<TraceSummary>(pSummaries.size());
        for (PersistedTraceSummary pSummary : pSummaries) {
            res.add(convertPersistedSummary(pSummary));
        }
        return res;
    }


    /**
     * Converts a {@link PersistedTraceSummary} to an extended {@link TraceSummary}
     * Performs lightweight Persistence calls for auxilary data
     * @param summary source {@link PersistedTraceSummary}
     * @return new extended {@link TraceSummary}
     */
    public TraceSummary convertPersistedSummary(PersistedTraceSummary summary) {
        ApplicationName app = summary.getApplication();
        EndPointName endPoint = summary.getEndPoint();
        ServerName server = summary.getServer();

        ExternalResourceName extResource = summary.getExternalResource();
        String extSubtype = summary.getExternalResourceSubtype();
        boolean isIncoming = summary.isExternalResourceIncoming();
        boolean isParent = summary.isExternalResourceParent();
        String destApp = summary.getExternalResourceDestApplicationName();
        String destSer = summary.getExternalResourceDestServerName();
        String destEp = summary.getExternalResourceDestEndPointName();

        // The stored parent name is converted here because makeKey takes an ExternalResourceName,
        // not a string.
        ExternalResourceName parentResourceName = ExternalResourceName.valueOf(summary.getExternalResourceParentResourceName());
        ContextualResourceLabel label = makeLabel(app, endPoint, server, extResource,
                                                  extSubtype, isIncoming, destApp, destSer, destEp, parentResourceName, isParent);
        // The application name is read again from the summary for the TraceSummary itself; the
        // label uses the values gathered above.
        TraceSummary tSum =
            new TraceSummary(summary.getTraceId(), summary.getLabel(), summary.getRange(), summary.getApplication(),
                             summary.getErrorCount(), summary.getErrorText(), label);
        return tSum;
    }


    public ContextualResourceLabel makeLabel(ApplicationName app, EndPointName endPoint,
                                             ServerName server,
                                             ExternalResourceName extResourceName, String extSubtype, boolean isIncoming, String destApp, String destSer, String destEp,
                                             ExternalResourceName parentResourceName, boolean isParent) {
        // Starts empty; each of the three steps below may add one part, in the order endpoint,
        // external resource, server.
        ContextualResourceLabel label = new ContextualResourceLabel();
        if (null != endPoint) {
            // The endpoint key combines application and endpoint, so app is passed even though
            // only endPoint is checked.
            ResourceKey key = ApplicationEndPointResource.makeKey(app, endPoint);
            PersistedResource pResource = dao.findResource(key);
            if (null != pResource) {
                // The resource stored under an endpoint key is cast to
                // ApplicationEndPointResource; any other type there would throw
                // ClassCastException.
                ApplicationEndPointResource endPointResource = (ApplicationEndPointResource) pResource.getResource();
                String endPointLabel = endPointResource.getLabel();
                label.add(endPointResource.getType(), endPointLabel);
            }
        }
        if (null != extResourceName) {
            // Built from the stored destination strings, which are all null when the summary was
            // saved without a destination.
            ResourceKey destKey = EndpointApplicationServerExternalResource.makeDestinationKey(destApp, destSer, destEp);
            // The external resource key is rebuilt from the summary fields with null in three
            // argument positions, so the stored host, port and vendor are not part of this lookup.
            ResourceKey key = EndpointApplicationServerExternalResource.makeKey(endPoint, app, server, extResourceName,
                                                                                extSubtype, null, null, null,
                                                                                isIncoming, destKey, parentResourceName,
                                                                                isParent);
            PersistedResource res = dao.findResource(key);
            if (null != res) {
                EndpointApplicationServerExternalResource extResource = (EndpointApplicationServerExternalResource) res.getResource();
                String extLabel = extResource.getLabel();
                label.add(extResource.getType(), extLabel);
            }
        }
        
        // Like the earlier lookups, the server part is skipped when the server is null or its
        // resource is not found.
        if (null != server) {
            // The server resource is found by the key the server name makes for itself.
            PersistedResource serverRes = dao.findResource(server.makeKey());
            if (null != serverRes) {
                ServerResource serverResource = (ServerResource) serverRes.getResource();
                String serverLabel = serverResource.getLabel();
                label.add(serverResource.getType(), serverLabel);
            }
        }
        return label;
    }
}
