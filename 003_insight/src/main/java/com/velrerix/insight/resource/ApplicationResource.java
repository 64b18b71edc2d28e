/*
 * Represents an application as a top-level resource whose application key is its own key and which
 * has no ancestors. The name is either given directly, with the key made from it, or recovered
 * from an existing key.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.resource.ResourceKey;

import java.util.Collection;
import java.util.Collections;

public class ApplicationResource extends AbstractResource implements ApplicationAwareResource {

    private static final long serialVersionUID = -8467232507907871436L;
    private ApplicationName applicationName;
    
    ApplicationResource() {
        super();
    }

    public ApplicationResource(ResourceKey key) {
        // The key's name also serves as the label.
        this(key, key.getName());
    }

    public ApplicationResource(ApplicationName name, String label) {
        super(name.makeKey(), label);
        this.applicationName = name;
    }

    public ApplicationResource(ResourceKey key, String label) {
        super(key, label);
        // The name is derived from the key, so both construction paths keep name and key
        // consistent.
        this.applicationName = ApplicationName.fromResourceKey(key);
    }
	
	public ApplicationName getApplicationName() {
		return applicationName;
	}

	public ResourceKey getApplicationKey() {
        return this.getKey();
    }
	
	public ResourceType getType() {
		return ResourceType.APPLICATION;
	}

	void setApplicationName(final ApplicationName appName) {
		applicationName = appName;
	}

    @Override
    public Collection<AncestorRelationship> getAncestors() {
        return Collections.emptySet();
    }
}
