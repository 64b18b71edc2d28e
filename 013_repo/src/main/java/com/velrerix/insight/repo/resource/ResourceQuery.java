/*
 * Holds mutable search criteria for resources: server, application, end point, external resource
 * and type, where a null field means that attribute is unconstrained. The require methods reject
 * null, store the value and return this, so calls chain, as in new
 * ResourceQuery().requireType(t).requireApplication(a). valueOf fills every criterion at once from
 * a ResourceKey. equals and hashCode compare the five criteria and ignore maxResults.
 */
package com.velrerix.insight.repo.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceType;

import org.springframework.util.Assert;

public class ResourceQuery {

	private ServerName requiredServer;

	private ApplicationName requiredApp;

	private EndPointName requiredEndPoint;

	private ExternalResourceName requireExtResource;

	private ResourceType requiredType;
	
	/**
	 * Starts at 0 and is kept non-negative by setMaxResults. It does not take part in equals or
	 * hashCode, so two queries that differ only here are equal.
	 */
	private int maxResults;

	public ResourceQuery() {
		// Sets no criteria at all; callers narrow the query afterwards through the require
		// methods.
		this(null,null,null,null,null);
	}
	
	private ResourceQuery(final ServerName requiredServer, final ApplicationName requiredApp, final EndPointName requiredEndPoint, final ExternalResourceName requireExtResource, final ResourceType requiredType) {
		this.requiredServer = requiredServer;
		this.requiredApp = requiredApp;
		this.requiredType = requiredType;
		this.requiredEndPoint = requiredEndPoint;
		this.requireExtResource = requireExtResource;
		this.maxResults = 0;
	}

	public ServerName getRequiredServer() {
		return requiredServer;
	}

	public ApplicationName getRequiredApplication() {
		return requiredApp;
	}

	public EndPointName getRequiredEndPoint() {
		return requiredEndPoint;
	}

	public ExternalResourceName getRequireExtResource() {
		return requireExtResource;
	}

	public ResourceType getRequiredType() {
		return requiredType;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Spring's Assert.notNull throws IllegalArgumentException on null, so a criterion cannot be
	 * cleared back to null through these setters. A second call simply replaces the earlier value.
	 */
	public ResourceQuery requireServer(final ServerName server) {
		Assert.notNull( server );
		this.requiredServer = server;
		return this;
	}

	public ResourceQuery requireApplication(final ApplicationName app) {
		Assert.notNull( app );
		this.requiredApp = app;
		return this;	
	}

	public ResourceQuery requireEndPoint(final EndPointName endpoint) {
		Assert.notNull( endpoint );
		this.requiredEndPoint = endpoint;
		return this;		
	}

	public ResourceQuery requireExternalResource(ExternalResourceName extResource) {
		Assert.notNull( extResource );
		this.requireExtResource = extResource;
		return this;
	}

	public ResourceQuery requireType(final ResourceType type) {
		Assert.notNull( type );
		this.requiredType = type;
		return this;
	}
	
	public ResourceQuery setMaxResults(final int maxResults) {
		// A negative value raises IllegalStateException through Assert.state, not
		// IllegalArgumentException. Zero is accepted.
		Assert.state( maxResults >= 0 );
		this.maxResults = maxResults;
		return this;
	}
	
	/**
	 * Each name is copied from the key as it is, so any part the key lacks stays null and leaves
	 * that attribute unconstrained. The type comes from ResourceType.valueOf(key), and maxResults
	 * stays 0. A null key throws NullPointerException.
	 */
	public static ResourceQuery valueOf(final ResourceKey key) {
		return new ResourceQuery(key.getServerName(), key.getApplicationName(), key.getEndPointName(), key.getExternalResourceName(), ResourceType.valueOf(key));
	}

	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, with null counting as 0, so equal
		// queries always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((requiredServer == null) ? 0 : requiredServer.hashCode());
		result = prime * result + ((requiredApp == null) ? 0 : requiredApp.hashCode());
		result = prime * result + ((requiredEndPoint == null) ? 0 : requiredEndPoint.hashCode());
		result = prime * result + ((requireExtResource == null) ? 0 : requireExtResource.hashCode());
		result = prime * result + ((requiredType == null) ? 0 : requiredType.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Comparing classes exactly means an instance of a subclass never equals a plain
		// ResourceQuery.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final ResourceQuery other = (ResourceQuery) obj;
		if (requiredServer == null) {
			if (other.requiredServer != null) {
				return false;
			}
		} else if (!requiredServer.equals(other.requiredServer)) {
			return false;
		}

		if (requiredApp == null) {
			if (other.requiredApp != null) {
				return false;
			}
		} else if (!requiredApp.equals(other.requiredApp)) {
			return false;
		}

		if (requiredEndPoint == null) {
			if (other.requiredEndPoint != null) {
				return false;
			}
		} else if (!requiredEndPoint.equals(other.requiredEndPoint)) {
			return false;
		}

		if (requireExtResource == null) {
			if (other.requireExtResource != null) {
				return false;
			}
		} else if (!requireExtResource.equals(other.requireExtResource)) {
			return false;
		}

		if (requiredType == null) {
			if (other.requiredType != null) {
				return false;
			}
		} else if (!requiredType.equals(other.requiredType)) {
			return false;
		}

		return true;
	}

}
