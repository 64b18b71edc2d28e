/*
 * Pairs this server's ServerResource with a resolver that getProperties delegates to on each call.
 * The package-private no-arg constructor and setters let fields be filled after construction.
 * JsonTypeInfo wraps the JSON form in an object named by type.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerResource;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME,include=JsonTypeInfo.As.WRAPPER_OBJECT)
public class ThisServerResource {
    private ServerResource me;
    private ResourcePropertiesResolver props;
    
    /**
     * Leaves both fields null, so getProperties and toString throw NullPointerException until
     * setProps is called.
     */
    ThisServerResource() {
        super();
    }

    public ThisServerResource (ServerResource myResource, ResourceProperties resProps) {
        this(myResource, new StaticResourcePropertiesResolver(resProps));
    }

    public ThisServerResource (ServerResource myResource, ResourcePropertiesResolver propsResolver) {
        me = myResource;
        props = propsResolver;
    }

    public ServerResource getServer () {
        return me;
    }

    public ResourceProperties getProperties () {
        return props.getProperties();
    }

    void setMe (ServerResource myResource) {
        me = myResource;
    }

    void setProps (ResourcePropertiesResolver propsResolver) {
        props = propsResolver;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
        // Calls the resolver, so a lazy resolver recomputes properties each time this runs.
        return getServer() + ": " + getProperties();
    }
}
