/*
 * Converts between persisted resource keys and resource objects. getDependentKeys lists, by
 * resource type, the keys of the resources a given resource refers to. makeResourceFromKey
 * rebuilds a concrete Resource from a ResourceKey and a label, choosing the class from the type
 * that ResourceType.valueOf derives from the key. The class holds no state and offers only static
 * methods.
 */
package com.velrerix.insight.repo.resource.persist;

import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.resource.ApplicationEndPointResource;
import com.velrerix.insight.resource.ApplicationResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PersistedResourceUtil {
    /**
     * The constructor throws, so even a reflective call cannot produce an instance.
     */
    private PersistedResourceUtil() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * Switches on r.getType() and casts r to the class that matches that type, so a resource whose
     * type and class disagree fails with ClassCastException, and a null r fails with
     * NullPointerException. Lists come from Arrays.asList, so they are fixed-size and callers
     * cannot add to or remove from them. Types without a case, such as APPLICATION or SERVER, get
     * an immutable empty list.
     */
    @SuppressWarnings("synthetic-access")
    public static List<ResourceKey> getDependentKeys(final Resource r) {
        final ResourceType type=r.getType();
        switch(type) {
            // An application-on-server refers to two keys: the application first, then the server.
            case APPLICATION_SERVER     :
                {
                    final ApplicationServerResource asr=(ApplicationServerResource) r;
                    return Arrays.asList(asr.getApplicationKey(), asr.getServerKey());
                }
                
            // An endpoint on a server refers to four keys, in this order: application endpoint,
            // application server, application, server.
            case APPLICATION_SERVER_END_POINT:
                {
                    final ApplicationServerEndPointResource ep=(ApplicationServerEndPointResource) r;
                    return Arrays.asList(ep.getApplicationEndPointKey(), 
                            ep.getApplicationServerKey(), ep.getApplicationKey(), ep.getServerKey());
                }
        
            // An application endpoint refers only to its application.
            case APPLICATION_END_POINT:
                {
                    final ApplicationEndPointResource ep=(ApplicationEndPointResource) r;
                    return Arrays.asList(ep.getApplicationKey());
                }

            // An external resource lists the same four keys, in the same order, as an endpoint on
            // a server.
            case APPLICATION_SERVER_EXTERNAL_RESOURCE:
                {
                    final EndpointApplicationServerExternalResource ext=(EndpointApplicationServerExternalResource) r;
                    return Arrays.asList(ext.getApplicationEndPointKey(),
                            ext.getApplicationServerKey(), ext.getApplicationKey(), ext.getServerKey());
                }
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Throws IllegalStateException for any type outside the six branches. The label is passed
     * through unchanged, and each branch reads only the key parts its constructor needs; for
     * example, an APPLICATION_SERVER key supplies just its application and server names.
     */
    @SuppressWarnings("synthetic-access")
    public static Resource makeResourceFromKey(ResourceKey key, String label) {
        // The type is derived from the key itself rather than passed in by the caller.
        final ResourceType type=ResourceType.valueOf(key);
        if(type.equals(ResourceType.APPLICATION)) {
            return new ApplicationResource(key, label);
        } else if(type.equals(ResourceType.APPLICATION_END_POINT)) {
            return new ApplicationEndPointResource(key.getApplicationName(), 
                    key.getEndPointName(), label);
        } else if(type.equals(ResourceType.APPLICATION_SERVER)) {
            return new ApplicationServerResource(key.getApplicationName(), 
                    key.getServerName(),label);
        } else if(type.equals(ResourceType.APPLICATION_SERVER_END_POINT)) {
            return new ApplicationServerEndPointResource(key.getApplicationName(), key.getServerName(), 
                    key.getEndPointName(), label); 
        } else if(type.equals(ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE)) {
            /* key properties read here: 
             *   key ExternalVendor     
             *   key ExternalHost       
             *   key ExternalPort       (empty means -1)
             *   key ExternalIsIncoming    
             *   key ExternalParent   
             *   key ExternalIsParent   
             */                
            final String portString=key.getKeyProperty("ExternalPort");
            // An empty ExternalPort property maps to -1, while a value such as "8080" parses to
            // 8080. A non-numeric value makes Integer.parseInt throw NumberFormatException.
            final int port=StringUtil.isEmpty(portString)
                         ? (-1)
                         : Integer.parseInt(portString);
            // The destination key is built from the same key that is being converted.
            final ResourceKey destination=EndpointApplicationServerExternalResource.makeDestinationKey(key);
            final ExternalResourceName  parentResourceName=
                ExternalResourceName.valueOf(key.getKeyProperty("ExternalParent"));
            // The constructor arguments are positional, so their order must match the constructor
            // exactly. Boolean.valueOf yields true only for "true" in any letter case and yields
            // false for anything else, including a missing property.
            return new EndpointApplicationServerExternalResource(key.getEndPointName(),
                    key.getApplicationName(), key.getServerName(),
                    ExternalResourceName.valueOf(key.getName()),
                    key.getSubType(),
                    key.getKeyProperty("ExternalVendor"), 
                    label,
                    key.getKeyProperty("ExternalHost"), 
                    port, null,  
                    Boolean.valueOf(key.getKeyProperty("ExternalIsIncoming")),
                    destination, parentResourceName, 
                    Boolean.valueOf(key.getKeyProperty("ExternalIsParent")), null, null);
        } else if(type.equals(ResourceType.SERVER)) {
            return new ServerResource(key, label);
        }
        // Reached only when the derived type matches none of the handled branches.
        throw new IllegalStateException("makeResourceFromKey(" + key + ")[" + label + "] Unhandled resource type: " + type);
    }
    
}
