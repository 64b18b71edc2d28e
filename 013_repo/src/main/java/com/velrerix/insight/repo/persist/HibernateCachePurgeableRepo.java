/*
 * Purges stored data by evicting the collection, entity and query regions of the Hibernate cache
 * reached through the injected entity manager's session factory.
 */
package com.velrerix.insight.repo.persist;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.application.PurgeableRepo;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Cache;
import org.hibernate.Session;

@InsightComponent
public class HibernateCachePurgeableRepo implements PurgeableRepo {
	@PersistenceContext
	private EntityManager eMan;

	public HibernateCachePurgeableRepo() {
		super();
    }

	/**
	 * Package-private, so same-package code can supply the entity manager instead of container
	 * injection.
	 */
	void setEntityManager (EntityManager entityManager) {
		eMan = entityManager;
	}

    public void removeStoredData() {
    	Cache cache = getCache();
    	cache.evictCollectionRegions();
    	cache.evictDefaultQueryRegion();
    	cache.evictEntityRegions();
    	cache.evictQueryRegions();
    }

	private Cache getCache() {
	    return ((Session) eMan.getDelegate()).getSessionFactory().getCache();
    }
}
