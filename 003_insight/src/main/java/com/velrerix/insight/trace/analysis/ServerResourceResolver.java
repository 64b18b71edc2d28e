/*
 * Maps server names to ServerResource objects on behalf of one local server, creating entries on
 * first lookup and reusing them afterwards. A lookup of the local server's own name returns the
 * resource passed to the constructor and never touches the map. Every other map access locks on
 * the map itself. Entries can be removed one at a time or pruned by last-access time, and a
 * process-wide default resolver is set and read through static accessors.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceUtil;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

public class ServerResourceResolver {
    private final ServerResource thisServer;
    /**
     * Sorted by the server-name comparator, so lookups depend on that comparator rather than on
     * equals and hashCode.
     */
    private final Map<ServerName,ServerResource> resourcesMap=new TreeMap<ServerName,ServerResource>(ServerName.BY_NAME_COMPARATOR);

    /**
     * A null resource makes the constructor throw IllegalStateException.
     */
    public ServerResourceResolver(ServerResource me) {
        thisServer = me;
        if (me == null) {
            throw new IllegalStateException("No thisServerResource provided");
        }
    }

    public ServerResource resolve(ServerName name) {
        return resolve(name, null);
    }

    /**
     * Creates the entry the first time a name is seen. A non-empty label sets the initial label,
     * or on later calls is passed to updateLabel, while a null or empty label leaves the entry
     * alone. Example: resolve(n, "a") then resolve(n, null) returns the same object without
     * calling updateLabel.
     */
    public ServerResource resolve(ServerName name, String label) {
        //  Make sure not remote to self
        if (thisServer.getServer().equals(name)) {
            // The local server is never stored in the map, so remove and pruneOlderThan cannot
            // drop it.
            return thisServer;
        }

        synchronized(resourcesMap) {
            ServerResource res = resourcesMap.get(name);
            if (res == null) {
                res = StringUtil.isEmpty(label) ? new ServerResource(name) : new ServerResource(name, label);
                resourcesMap.put(name, res);
            } else if (!StringUtil.isEmpty(label)) {
                res.updateLabel(label);
            }

            return res;
        }

    }

    //  Returns the removed resource (null if none)
    public ServerResource remove(ServerName name) {
        synchronized(resourcesMap) {
            return resourcesMap.remove(name);
        }
    }

    //  Returns the list of pruned entries
    public Collection<ServerResource>  pruneOlderThan(long timestamp) {
        // An entry is pruned when its last access is strictly before the timestamp. With timestamp
        // 1000, an access at 999 is removed and one at 1000 is kept. Removal waits until the scan
        // ends so the map is not changed while its values are iterated.
        Collection<ServerResource> toDelete=null;
        synchronized(resourcesMap) {
            if (resourcesMap.isEmpty()) {
                return Collections.emptySet();
            }
            
            for (ServerResource server : resourcesMap.values()) {
                long    serverTime=server.getLastAccessTimestamp();
                if (serverTime >= timestamp) {
                    continue;
                }

                if (toDelete == null) {
                    toDelete = new TreeSet<ServerResource>(ResourceUtil.BY_LABEL_COMPARATOR);
                }

                toDelete.add(server);
            }

            if (ListUtil.size(toDelete) > 0) {
                for (ServerResource server : toDelete) {
                    resourcesMap.remove(server.getServer());
                }
            }
        }

        if (toDelete == null)
            return Collections.emptySet();

        return toDelete;
    }

    /**
     * Holds one shared resolver, null until setDefaultResolver is called. The atomic reference
     * makes a set visible to gets on other threads.
     */
    private static final AtomicReference<ServerResourceResolver>    defaultResolver=
            new AtomicReference<ServerResourceResolver>(null);
    public static final ServerResourceResolver getDefaultResolver() {
        return defaultResolver.get();
    }

    public static final void setDefaultResolver(ServerResourceResolver resolver) {
        defaultResolver.set(resolver);
    }
}
