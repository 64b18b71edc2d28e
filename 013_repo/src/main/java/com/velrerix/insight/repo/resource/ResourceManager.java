/*
 * Finds the direct children of a resource by turning its type into a ResourceQuery and running
 * that query against the ResourceRepo. The hierarchy is fixed in code: an application has
 * application end points, an application server has server end points, and a server end point has
 * external resources. Each child query also carries the parent's application, server and end point
 * names. Any other parent type is rejected.
 */
package com.velrerix.insight.repo.resource;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.resource.ApplicationResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class ResourceManager {
	
	/**
	 * The only data source; it is injected once through the constructor and every child lookup
	 * goes through it.
	 */
	private ResourceRepo repo;

	@Autowired
	public ResourceManager(final ResourceRepo resourceRepo) {
		this.repo = resourceRepo;
	}
	
    public Set<Resource> getChildrenOf(final Resource r) {
    	// The IllegalArgumentException for unhandled types comes from here, before the repo is
    	// touched.
    	final ResourceQuery query = makeQueryForChildrenOf(r);
    	// Copying into a HashSet drops any list order and merges results that are equal under
    	// Resource.equals.
    	return new HashSet<Resource>(repo.findResources(query));
    }

	/**
	 * Each branch casts to the concrete class that goes with the reported type, so getType() must
	 * agree with the object's class or a ClassCastException follows. For example, an
	 * APPLICATION_SERVER resource for application A on server S yields type
	 * APPLICATION_SERVER_END_POINT, application A and server S.
	 */
	ResourceQuery makeQueryForChildrenOf(final Resource resource) {
		ResourceQuery query = new ResourceQuery();
		ResourceType type = resource.getType();
		
		if (type.equals( ResourceType.APPLICATION ) ) {
			ApplicationResource r = (ApplicationResource)resource;
			query.requireType( ResourceType.APPLICATION_END_POINT );
			query.requireApplication( r.getApplicationName() );
		}
		else if (type.equals( ResourceType.APPLICATION_SERVER )) {
			ApplicationServerResource r = (ApplicationServerResource)resource;
			query.requireType( ResourceType.APPLICATION_SERVER_END_POINT );
			query.requireApplication( r.getApplicationName() );
			query.requireServer( r.getServer() );
		}
		else if (type.equals( ResourceType.APPLICATION_SERVER_END_POINT )) {
			ApplicationServerEndPointResource r = (ApplicationServerEndPointResource)resource;
			query.requireType( ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE );
			query.requireApplication( r.getApplicationName() );
			query.requireServer( r.getServer() );
			query.requireEndPoint( r.getEndPointName() );
		}
		else {
			// APPLICATION_END_POINT and APPLICATION_SERVER_EXTERNAL_RESOURCE parents both land
			// here, as does any other type.
			throw new IllegalArgumentException("Unhandled resource type: " + type);
		}
		
		return query;
	}
	
}
