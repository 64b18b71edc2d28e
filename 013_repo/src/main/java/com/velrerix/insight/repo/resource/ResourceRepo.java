/*
 * Storage contract for resources and their properties, keyed by ResourceKey. It covers syncing,
 * lookup by key or by ResourceQuery, listing all resources, and removal. It extends PurgeableRepo
 * and redeclares its removeStoredData.
 */
package com.velrerix.insight.repo.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.repo.application.PurgeableRepo;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceProperties;

import java.util.List;
import java.util.Set;

public interface ResourceRepo extends PurgeableRepo {
	
	void syncResource(final Resource resource);

	void syncResourceProperties(final ResourceProperties resProps);

	Resource findResource(final ResourceKey resourceKey);

	Resource findOrCreateResource(final ResourceKey resourceKey);

	ResourceProperties findResourceProperties(final ResourceKey resourceKey);

	/**
	 * ResourceManager builds its child sets from this list.
	 */
	List<Resource> findResources(final ResourceQuery query);
	
	Set<Resource> findAllResources();
	
	<T extends Resource> List<T> findResources(final ResourceQuery query, final Class<T> resourceClass);

	@Override
	void removeStoredData();

	void removeResource(final ResourceKey extResourceKey);

}
