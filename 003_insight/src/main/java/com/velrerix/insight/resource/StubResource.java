/*
 * Builds a STUB-typed resource for tests whose key has the type "Application.Stub", the given
 * name, and an "Application=" qualifier holding the smart-quoted application name. It reports no
 * ancestors.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.util.StringUtil;

import java.util.Collection;
import java.util.Collections;

/**
 * A {@link Resource} for testing purposes
 */
public class StubResource extends AbstractResource {
	private static final long serialVersionUID = 1235312317320768820L;

	public StubResource () {
        // Defaults to application "app", name "rsrc" and label "lbl".
        this("app", "rsrc", "lbl");
    }

    public StubResource (String name) {
        this("general", name, "lbl");
    }

    public StubResource (String appName, String name, String label) {
        super(ResourceKey.valueOf("Application.Stub", name, "Application=" + StringUtil.smartQuoteObjectName(appName)), label);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.STUB;
    }
    
	@Override
	public Collection<AncestorRelationship> getAncestors() {
		return Collections.emptySet();
	}
}
