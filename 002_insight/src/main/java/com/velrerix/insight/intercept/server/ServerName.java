package com.velrerix.insight.intercept.server;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.resource.ResourceName;

import java.util.Comparator;

/**
 * The name of a server that runs an agent.
 */
public class ServerName extends ResourceName {
    private ServerName() {
    }

    private static final long serialVersionUID = 4529716520290385512L;
    public static final Comparator<ServerName> BY_NAME_COMPARATOR = Comparator.comparing(ServerName::getName);

    private ServerName(String name) {
        super(name);
    }

    public static ServerName valueOf(String name) {
        return new ServerName(name);
    }

    /**
     * @param key a server's key, as {@link #makeKey()} gives it
     */
    public static ServerName fromResourceKey(ResourceKey key) {
        // Reads only the key's name property, so any key gives a name. The server key of h1 gives
        // back h1.
        return valueOf(key.getName());
    }

    public ResourceKey makeKey() {
        // Builds the key insight:type=Server,name=<name>, which fromResourceKey reads back into an
        // equal name.
        return ResourceKey.valueOf("Server", getName());
    }
}
