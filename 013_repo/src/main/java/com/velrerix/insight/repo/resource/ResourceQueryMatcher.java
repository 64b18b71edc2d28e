/*
 * Decides whether a single resource satisfies a ResourceQuery by checking server, then
 * application, then end point, then type, and stopping at the first failure. A check passes when
 * its criterion is null. Otherwise the resource must implement the matching aware interface and
 * report an equal value. The external-resource criterion is not read here.
 */
package com.velrerix.insight.repo.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ApplicationAwareResource;
import com.velrerix.insight.resource.EndPointAwareResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerAwareResource;

public class ResourceQueryMatcher {

	public ResourceQueryMatcher() {
	}
	
	/**
	 * For example, take a query with application A and type APPLICATION_END_POINT. An
	 * application-aware end point of A with that type passes the empty server and end point
	 * checks, then the application and type checks, and returns true. The same resource from
	 * application B returns false at the application check.
	 */
	public boolean resourceMatchesQuery(final Resource resource, final ResourceQuery query) {
		if (!queryMatchesServer(query,resource)) {
			return false;
		}
		if (!queryMatchesApplication(query, resource)) {
			return false;
		}
		if (!queryMatchesEndPoint(query, resource)) {
			return false;
		}
		if (!queryMatchesType(query, resource)) {
			return false;
		}
	
		return true;
	}

	boolean queryMatchesServer(final ResourceQuery query, final Resource resource) {
		ServerName server = query.getRequiredServer();
		if (server == null) {
			return true;
		}
		// A resource that lacks the aware interface can never meet a set criterion. The same rule
		// holds for application and end point.
		if (resource instanceof ServerAwareResource) {
			return ((ServerAwareResource)resource).getServer().equals(server);
		}
		else { 
			return false;
		}
	}

	boolean queryMatchesApplication(final ResourceQuery query, final Resource resource) {
		ApplicationName app = query.getRequiredApplication();
		if (app == null) {
			return true;
		}
		if (resource instanceof ApplicationAwareResource) {
			return ((ApplicationAwareResource)resource).getApplicationName().equals(app);
		}
		else {
			return false;
		}
	}
	
	boolean queryMatchesEndPoint(final ResourceQuery query, final Resource resource) {
		EndPointName ep = query.getRequiredEndPoint();
		if (ep == null) {
			return true;
		}
		if (resource instanceof EndPointAwareResource) {
			return ((EndPointAwareResource)resource).getEndPointName().equals(ep);
		}
		else {
			return false;
		}
	}
	
	boolean queryMatchesType(final ResourceQuery query, final Resource resource) {
		ResourceType type = query.getRequiredType();
		if (type == null) {
			return true;
		}
		// The resource's own type must not be null, because equals is called on it.
		return resource.getType().equals(type);
	}
}
