/*
 * Names an application's end point as a ResourceName and builds its resource key under the kind
 * "EndPoint", so an end point and an application of the same name get different keys.
 */
package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.resource.ResourceName;

/**
 * The name of an application's end point, e.g. "com.example.OwnerController#show(int)".
 */
public class EndPointName extends ResourceName {
    private EndPointName() {
    }

    private static final long serialVersionUID = -6633286113757463150L;

    private EndPointName(String name) {
        super(name);
    }

    public static EndPointName valueOf(String name) {
        return new EndPointName(name);
    }

    public ResourceKey makeKey() {
        return ResourceKey.valueOf("EndPoint", getName());
    }
}
