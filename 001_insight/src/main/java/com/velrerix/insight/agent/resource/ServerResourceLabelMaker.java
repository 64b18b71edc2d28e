package com.velrerix.insight.agent.resource;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.util.StringUtil;

import java.io.File;

/**
 * Makes the label under which a server is shown: its host and the folder of its container
 * (e.g. "web01:tomcat-a"), since the server name itself is often a generated id.
 */
public final class ServerResourceLabelMaker {
    private ServerResourceLabelMaker() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * @return "host:base-folder", "host" if the container folder is unknown, or the server name
     * if the host is unknown
     */
    public static String createServerLabel(ServerName name, ResourceProperties props) {
        // props may be null; then the server name is used.
        String host = (props == null) ? null : props.getProperty("system.net.name", null);
        if (StringUtil.isEmpty(host)) {
            return name.getName();
        }

        String base = props.getProperty("catalina.base", null);
        // Only the last part of catalina.base: host "web01" with "/opt/tomcat-a" gives
        // "web01:tomcat-a".
        return StringUtil.isEmpty(base) ? host : (host + ":" + new File(base).getName());
    }
}
