/*
 * Spring factory bean that supplies the ThisServerResource for the local server, built from the
 * server that the injected InsightConfig reports, paired with ResourceProperties keyed by that
 * server's key. The label and server name are read from the config's current server on every call,
 * and each getSysInfo call returns a new BasicNetworkSystemInformation. The config field is
 * injected by the container, so none of the overrides can work before injection.
 */
package com.velrerix.insight.repo.config;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.config.AbstractThisServerResourceFactoryBean;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.config.ThisServerResource;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.system.BasicNetworkSystemInformation;
import com.velrerix.insight.util.system.SystemInformation;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class ThisServerResourceFactoryBean extends AbstractThisServerResourceFactoryBean
	implements FactoryBean<ThisServerResource> {
	@Autowired InsightConfig	config;
	
	public ThisServerResourceFactoryBean () {
		super();
	}

	@Override
	public ThisServerResource getObject() throws Exception {
		ServerResource server=config.getThisServer();
		return new ThisServerResource(server,
									new ResourceProperties(server.getKey()));
	}

	@Override
	public Class<? extends ThisServerResource> getObjectType() {
		return ThisServerResource.class;
	}

	@Override
	public boolean isSingleton() {
		// Returning true lets Spring call getObject once and reuse that resource for every
		// reference.
		return true;
	}

	@Override
	public String getLabel(ResourceProperties props) {
		return config.getThisServer().getLabel();
	}

	@Override
	public ServerName getServerName() {
		return config.getThisServer().getServer();
	}

	@Override
	public SystemInformation getSysInfo() {
		return new BasicNetworkSystemInformation();
	}

}
