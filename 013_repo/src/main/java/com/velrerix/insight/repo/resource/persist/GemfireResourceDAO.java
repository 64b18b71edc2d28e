/*
 * Stores PersistedResource values in the cache region named "Resource", keyed by
 * PersistedResourceKey wrappers around ResourceKey, through a GemfireTemplate built once in the
 * constructor. New entries go in through region.create, and changed copies replace old ones
 * through put. Reads come in two kinds: findResource returns null on a miss, while getResource
 * throws EmptyResultDataAccessException, and the property, label and bulk lookups build on the
 * throwing read. Updates never change a value in place; they write a clone only when the clone
 * differs from what is stored.
 */
package com.velrerix.insight.repo.resource.persist;

import com.gemstone.gemfire.GemFireCheckedException;
import com.gemstone.gemfire.GemFireException;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.velrerix.insight.annotation.InsightRepository;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.gemfire.GemfireCallback;
import org.springframework.data.gemfire.GemfireTemplate;

@InsightRepository
public class GemfireResourceDAO implements ResourceDAO {
    private GemfireTemplate gemfire;

    @Autowired
    public GemfireResourceDAO(Cache cache) {
        // The region has to exist in the cache already, and the template stays bound to it for the
        // life of this DAO.
        Region r = cache.getRegion("Resource");
        gemfire = new GemfireTemplate(r);
    }

    public PersistedResource storeResource(final Resource resource) {
        final PersistedResource pResource = new PersistedResource(resource.getKey(), resource.getLabel());
        gemfire.execute(new GemfireCallback<Object>() {
            public Object doInGemfire(Region region) throws GemFireCheckedException, GemFireException {
                // Uses region.create rather than put, so this is for keys not yet present. The
                // stored object carries only the resource's key and label, with an empty property
                // list.
                region.create(new PersistedResourceKey(pResource.getKey()), pResource);
                return null;
            }
        });
        return pResource;
    }
    
    public List<PersistedResource> findResources(ResourceQuery q) {
        ApplicationName requiredApp = q.getRequiredApplication();
        ServerName requiredSvr = q.getRequiredServer();
        EndPointName requiredEp = q.getRequiredEndPoint();
        ExternalResourceName requiredEx = q.getRequireExtResource();
        String requiredType = q.getRequiredType() == null ? null: q.getRequiredType().getTypeName();
        int maxResults = q.getMaxResults();
        List<PersistedResource> res = new ArrayList<PersistedResource>();
        // A full pass over every key in the region. Each filter below is tested against the
        // ResourceKey inside the wrapper, and results keep the key set's iteration order.
        for (PersistedResourceKey key: ((Region<PersistedResourceKey, ?>) gemfire.getRegion()).keySet()) {
            // The limit is checked before each candidate, so a maxResults of 0 or below means no
            // limit. For example, with maxResults 2 the loop adds two matches and breaks at the
            // start of the next pass.
            if (maxResults > 0 && res.size() == maxResults) {
                break;
            }
            ResourceKey k = key.getKey();
            // A null criterion matches every key, and a non-null one must equal the matching key
            // part, so all criteria that are set must hold together.
            if (requiredApp != null
                    && !requiredApp.equals(k.getApplicationName())) {
                continue;
            }
            if (requiredSvr != null
                    && !requiredSvr.equals(k.getServerName())) {
                continue;
            }
            if (requiredEp != null
                    && !requiredEp.equals(k.getEndPointName())) {
                continue;
            }
            if (requiredEx != null
                    && !requiredEx.equals(k.getExternalResourceName())) {
                continue;
            }
            if (requiredType != null
                    && !requiredType.equals(k.getType())) {
                continue;
            }
            // A second lookup, done only for keys that passed every filter.
            res.add((PersistedResource) gemfire.get(key));
        }
        return res;
    }

    public PersistedResource findResource(ResourceKey key) {
        // Returns null when no entry exists, unlike getResource.
        return (PersistedResource) gemfire.get(new PersistedResourceKey(key));
    }

    public PersistedResource getResource(ResourceKey key) {
        PersistedResource res = (PersistedResource) gemfire.get(new PersistedResourceKey(key));
        if (res == null) {
            // The expected size is 1 because exactly one entry was asked for.
            throw new EmptyResultDataAccessException(1);
        }
        return res;
    }

    public List<PersistedResource> getResources(List<ResourceKey> keys) {
        List<PersistedResource> pList = new ArrayList<PersistedResource>(keys.size());
        for (ResourceKey key: keys) {
            // The first missing key throws and the partial list is dropped; otherwise results
            // follow the order of the given keys.
            PersistedResource pr = getResource(key);
            pList.add(pr);
        }
        return pList;
    }

    public void removeAllResources() {
        gemfire.getRegion().clear();
    }

    public void removeResource(ResourceKey key) {
        gemfire.remove(new PersistedResourceKey(key));
    }

    public void syncProperties(ResourceProperties props) {
        // Throws if the resource was never stored, so properties cannot be synced before the
        // resource itself exists.
        PersistedResource r = getResource(props.getResourceKey());
        PersistedResource clone = r.cloneIfPropsAreDifferent(props);
        // cloneIfPropsAreDifferent returns the same instance when nothing changed, so this
        // identity check skips a needless write.
        if (clone != r) {
            gemfire.put(new PersistedResourceKey(props.getResourceKey()), clone);
        }
    }

    public ResourceProperties getProperties(ResourceKey resource) {
        return getResource(resource).getProperties();
    }

    public void setResourceLabel(ResourceKey resource, String label) {
        PersistedResource r = getResource(resource);
        PersistedResource clone = r.cloneIfLabelDifferent(label);
        // The same identity check as in syncProperties: an unchanged label causes no put.
        if (clone != r) {
            gemfire.put(new PersistedResourceKey(resource), clone);
        }
    }

    public List<ApplicationStat> getStats() {
        // One stat named "Resource" with the region's current entry count.
        return Arrays.asList(new ApplicationStat("Resource", gemfire.getRegion().size()));
    }
}
