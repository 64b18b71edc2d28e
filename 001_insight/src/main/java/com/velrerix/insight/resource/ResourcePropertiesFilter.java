package com.velrerix.insight.resource;

import com.velrerix.insight.resource.ResourceProperties.PropertyValue;
import com.velrerix.insight.util.transform.EntityTransformer;

import java.util.Map;

/**
 * Filters may return their input itself when nothing changes, as the identity filter does.
 */
public interface ResourcePropertiesFilter extends EntityTransformer<ResourceProperties> {
    /**
     * This is a specialized method that is used to minimize the number of cloning and
     * conversion operations required when filtering {@link ResourceProperties} maps. The
     * assumption behind the contract of this method is that it is being invoked internally
     * by the class when we need to filter an actual {@link ResourceProperties}. Therefore,
     * it is assumed that the input map contains validated properties that may only need to be
     * filtered in/out.
     * @param props The input properties map - <b>NOTE:</b> this assumed to be a modifiable
     * map that <U>will not</U> be modified as result of the call.
     * @return The filtered {@link Map} of {@link PropertyValue} instances
     */
    Map<String,PropertyValue> transform (Map<String,PropertyValue> props);
}
