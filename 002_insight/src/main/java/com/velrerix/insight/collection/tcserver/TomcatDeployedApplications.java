/*
 * Lists the names of the web applications deployed on a Tomcat Host by reading each child
 * container's context path, casting every child to Context. An empty path maps to "ROOT";
 * otherwise the leading slash is dropped.
 */
package com.velrerix.insight.collection.tcserver;

import com.velrerix.insight.intercept.application.DeployedApplications;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;

/**
 * {@link DeployedApplications} service for Tomcat specific contexts.
 * </p>
 * Expects that all children of the Host are Contexts.
 */
public class TomcatDeployedApplications implements DeployedApplications {

	private Host host;

	public TomcatDeployedApplications(Host host) {
		this.host = host;
	}

	@Override
	public List<String> getDeployedApplications() {
		List<String> applications = new ArrayList<String>();
		for (Container container : host.findChildren()) {
			Context context = (Context) container;
			String contextPath = context.getPath();
			// Example: path "/shop" gives "shop" and path "" gives "ROOT".
			applications.add(contextPath.length() > 0 ? contextPath.substring(1) : "ROOT");
		}

		return applications;
	}

}
