/*
 * A resource repository on top of ResourceDAO that turns stored entries into Resource objects,
 * keeps JMX registrations in step with the store and publishes Spring events on changes. In
 * syncResource, creation and label updates follow a pattern of checking, locking the key in
 * LockList and checking again, so concurrent syncs of one key store it only once. Related keys
 * derived from a newly stored resource are then created the same way. When the root application
 * context is refreshed, every stored resource is registered with the JMX service. eventPublisher
 * is set by Spring after construction, and syncResource and removeResource depend on it.
 */
package com.velrerix.insight.repo.resource.persist;

import com.velrerix.insight.agent.resource.ServerResourceLabelMaker;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.jmx.InsightJMXService;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRemovedEvent;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.repo.resource.ResourceSyncedEvent;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerAwareResource;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.lock.LockList;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class PersistedResourceRepo implements ResourceRepo, ApplicationListener<ContextRefreshedEvent>, ApplicationEventPublisherAware {
    /**
     * Per-key locks shared by syncResource and syncRelatedResources, so only calls working on the
     * same key wait for each other.
     */
    private LockList<ResourceKey> lockList = new LockList<ResourceKey>(Time.inSeconds(5), Time.inSeconds(10), 500);
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ResourceDAO resourceDao;
    private final InsightJMXService jmxService;
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public PersistedResourceRepo(ResourceDAO dao, InsightJMXService service) {
        this.resourceDao = dao;
        this.jmxService = service;
    }
    
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        eventPublisher = publisher;
    }

    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
     */
    public void onApplicationEvent(ContextRefreshedEvent evt) {
        // Only the root context's refresh triggers registration; refreshes of child contexts are
        // ignored, so resources are not registered again for each child.
        if (evt.getApplicationContext().getParent() == null) {
            registerAllResourcesAsMBeans();
        }
    }

    private void registerAllResourcesAsMBeans() {
        for (PersistedResource r: resourceDao.findResources(new ResourceQuery())) {
            jmxService.registerResource(r.getResource());
        }
    }

    public Resource findResource(ResourceKey key) {
        PersistedResource res = resourceDao.findResource(key);
        if (res == null) {
            return null;
        } else {
            return res.getResource();
        }
    }
    
    public Resource findOrCreateResource(ResourceKey key) {
        PersistedResource res = resourceDao.findResource(key);
        if (res == null) {
            // A missing resource is labelled with its key's name and stored through syncResource,
            // which also registers it with JMX and publishes the sync event. The built object is
            // returned, not a copy read back from the store.
            Resource r = PersistedResourceUtil.makeResourceFromKey(key, key.getName());
            syncResource(r);
            if (log.isDebugEnabled()) {
                log.debug("findOrCreateResource(" + key + ") created " + r);
            }
            return r;
        } else {
            return res.getResource();
        }
    }

    public List<Resource> findResources(ResourceQuery query) {
        List<PersistedResource> persisted = resourceDao.findResources(query);
        List<Resource> res = new ArrayList<Resource>(persisted.size());
        for (PersistedResource p: persisted) {
            res.add(p.getResource());
        }
        return res;
    }

    public Set<Resource> findAllResources() {
        // The set drops any resources that are equal under Resource.equals.
        return new HashSet<Resource>(findResources(new ResourceQuery()));
    }

    public <T extends Resource> List<T> findResources(ResourceQuery query, Class<T> t) {
        return (List<T>) findResources(query);
    }

    public ResourceProperties findResourceProperties(ResourceKey key) {
        PersistedResource resource = resourceDao.findResource(key);
        if (resource == null) {
            return null;
        } else {
            return resource.getProperties();
        }
    }

    public void syncResourceProperties(ResourceProperties props) {
        ResourceKey key = props.getResourceKey();
        ServerName name = key.getServerName();
        // The label comes from the server name and the properties. The resource is synced first
        // because the DAO's syncProperties throws when the key is not stored.
        String label = ServerResourceLabelMaker.createServerLabel(name, props);
        ServerResource r = new ServerResource(key, label);
        syncResource(r); // will update label and fire jmx if necessary
        resourceDao.syncProperties(props);
        if (log.isDebugEnabled()) {
            log.debug("syncResourceProperties(" + r + "): " + props.getProperties(false));
        }
    }

    public void removeStoredData() {
        resourceDao.removeAllResources();
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.repo.resource.ResourceRepo#syncResource(com.velrerix.insight.resource.Resource)
     */
    public void syncResource(Resource r) {
        ResourceKey key = r.getKey();
        // avoids the need to acquire a global lock if it already exists
        PersistedResource existing = resourceDao.findResource(key);
        // A lock-free fast path: if the entry exists and its label needs no change, the call
        // returns without taking the key's lock.
        if (existing != null
                && !labelUpdateRequired(existing.getLabel(), r)) {
            if (log.isDebugEnabled()) {
                log.debug("syncResource(" + key + ") nothing to update");
            }
            return;
        }
        
        Collection<ResourceKey> related = Collections.<ResourceKey>emptyList();
        PersistedResource lockedExist = null;
        String newLabel = null;
        // Only this key is locked, so syncs of other keys go ahead in parallel.
        lockList.lock(key);
        try { // re-read inside lock
            // Another thread may have stored or relabelled the key between the first read and
            // taking the lock, so the decision is made again on this read.
            lockedExist = resourceDao.findResource(key);
            if (lockedExist == null) {
                // not persisted yet
                storeResourceAndRegisterJMX(r);
                // Related keys are gathered only when this call stored the resource, and they are
                // created after the lock is released.
                related = PersistedResourceUtil.getDependentKeys(r);
                eventPublisher.publishEvent(new ResourceSyncedEvent(key));
            } else if (labelUpdateRequired(lockedExist.getLabel(), r)) {
                // A null label falls back to the key's name. labelUpdateRequired says no for an
                // empty new label unless the existing label is empty, so this fallback applies
                // when both are empty; for example, an existing "" and a new null give the key's
                // name.
                if ((newLabel=r.getLabel()) == null) {
                    newLabel = r.getKey().getName();
                }
                resourceDao.setResourceLabel(key, newLabel);
                eventPublisher.publishEvent(new ResourceSyncedEvent(key));
            }
        } finally {
            lockList.unlock(key);
        }
        
        // Runs outside the lock, so each related key takes only its own lock and no two locks are
        // ever held at once.
        syncRelatedResources(key, related);
        // lockedExist stays null only when this call found no entry and stored one.
        if (lockedExist == null) {
            log.info("syncResource(" + key + ") persisted");
        }
        if ((newLabel != null) && log.isDebugEnabled()) {
            log.debug("syncResource(" + key + ") updated label: " + newLabel);
        }
    }

    public void removeResource(ResourceKey rKey) {
        resourceDao.removeResource(rKey);
        jmxService.unregisterResource(rKey);
        eventPublisher.publishEvent(new ResourceRemovedEvent(rKey));
        if (log.isDebugEnabled()) {
            log.debug("removeResource(" + rKey + ")");
        }
    }

    private void syncRelatedResources(ResourceKey parent, Collection<ResourceKey> related) {
        for (ResourceKey key: related) {
            // The same check, lock and re-check as syncResource; related keys that already exist
            // are skipped without locking. Created related resources take their key's name as
            // label, and no sync event is published for them.
            if (resourceDao.findResource(key) != null) {
                continue;
            }
            
            PersistedResource r = null;
            lockList.lock(key);
            try { // avoid global lock unless it does not exist
                if ((r=resourceDao.findResource(key)) == null) {
                    storeResourceAndRegisterJMX(PersistedResourceUtil.makeResourceFromKey(key, key.getName()));
                }
            } finally {
                lockList.unlock(key);
            }
            
            // r is null only when this call created the entry.
            if (r == null) {
                log.info("syncRelatedResources(" + parent + ") created " + key);
            }
        }
    }
    
    static boolean labelUpdateRequired(String existing, Resource newResource) {
        ResourceKey key = newResource.getKey();
        // A ServerAwareResource supplies its own server; any other resource falls back to the
        // server name in its key.
        ServerName serverName = newResource instanceof ServerAwareResource
                ? ((ServerAwareResource) newResource).getServer()
                        : key.getServerName()
                ;
        return labelUpdateRequired(existing, serverName, newResource.getLabel());
    }
    
    /*
     * We only overwrite existing label with a new (or non-null) label.
     * Furthermore, it does not make sense to override a non-server label
     * with a server-name
     */
    static boolean labelUpdateRequired(String existing, ServerName serverName, String newLabel) {
        // Worked example: with existing "Orders", server "srv1" and new label "srv1", the label is
        // not empty, differs from the existing one and the server is set, but the new label equals
        // the server name, so the result is false and "Orders" is kept. With new label "Billing"
        // the result is true.
        if (StringUtil.isEmpty(existing)) { // always attempt to overwrite non-existent label
            return true;
        }

        if (StringUtil.isEmpty(newLabel)) { // no point in overwriting existing with N/A
            return false;
        }

        if (existing.equals(newLabel)) {   // identical - nothing to do
            return false;
        }
        
        if (serverName == null) {    // not a server resource - need to override existing
            return true;
        }
        
        if (newLabel.equals(serverName.getName())) {  // do not override non-server label with server name
            return false;
        }
        
        return true;
    }

    private void storeResourceAndRegisterJMX(Resource resource) {
        // The store comes first, so if it throws, the resource is not registered with JMX.
        resourceDao.storeResource(resource);
        jmxService.registerResource(resource);
    }
    
}
