package com.velrerix.insight.intercept.server;

/**
 * Something that belongs to a server. Collected data name it {@link #getServer()}, resources
 * {@link #getServerName()}: an implementation defines at least one of the two.
 */
public interface ServerNameCarrier {
    /**
     * An implementation that overrides neither method recurses until the stack overflows.
     */
    default ServerName getServer() {
        return getServerName();
    }

    default ServerName getServerName() {
        return getServer();
    }
}
