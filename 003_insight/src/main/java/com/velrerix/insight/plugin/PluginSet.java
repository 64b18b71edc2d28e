/*
 * Describes the plugins available on this server as a serializable component, with the server and
 * plugin set injected by Spring through the autowired setters. Plugin injection is optional, and
 * the set stays empty when no PluginDescriptor beans are supplied. Equality compares the server
 * and the plugin collections, and the hash uses the plugin count rather than the plugins
 * themselves.
 */
package com.velrerix.insight.plugin;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.config.ThisServerResource;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class PluginSet implements Serializable {

    private static final long serialVersionUID = 2685292717040096264L;
    
    private ServerResource server;
    private Set<PluginDescriptor> plugins = Collections.emptySet();

    public PluginSet() {
        super();
    }
    
    @Autowired
    public void setThisServer( ThisServerResource thisServer) {
        this.server = thisServer.getServer();
    }
    
    @Autowired(required=false)
    public void setPlugins(Set<PluginDescriptor> pluginSet) {
        // Stores a read-only view, so callers of getPlugins cannot modify the set.
        this.plugins =  Collections.unmodifiableSet(pluginSet);
    }
    
    public ServerResource getServer() {
        return server;
    }

    public Set<PluginDescriptor> getPlugins() {
        return plugins;
    }

    public void setServer(ServerResource thisServer) {
        this.server = thisServer;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        
        PluginSet other = (PluginSet) obj;
        
        return ObjectUtil.typedEquals(this.getServer(), other.getServer()) &&
               ListUtil.compareCollections(this.getPlugins(), other.getPlugins());
    }
    
    @Override
    public int hashCode() {
        // Counting plugins keeps the hash consistent with collection-based equality, because equal
        // sets have equal sizes.
        return ObjectUtil.hashCode(this.getServer()) + ListUtil.size(this.getPlugins());
    }
    
    @Override
    public String toString() {
        return getServer() + ": " + getPlugins();
    }
}
