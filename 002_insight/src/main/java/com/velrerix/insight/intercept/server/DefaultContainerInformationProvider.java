package com.velrerix.insight.intercept.server;

import com.velrerix.insight.util.system.AbstractSystemInformation;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Describes the servlet container: {@code container.instance.path} (its
 * {@code catalina.base}) and, as soon as the container has registered its server
 * MBean ({@code *:type=Server} with a {@code serverInfo} such as
 * {@code Apache Tomcat/7.0.109}), {@code container.name} and {@code container.version}.
 */
public class DefaultContainerInformationProvider extends AbstractSystemInformation {
    /**
     * Created eagerly when the class loads. Every call shares this one instance.
     */
    private static final DefaultContainerInformationProvider INSTANCE = new DefaultContainerInformationProvider();

    public static DefaultContainerInformationProvider getInstance() {
        return INSTANCE;
    }

    private DefaultContainerInformationProvider() {
        super("container");
    }

    @Override
    public Map<String, String> getProperties(Map<String, String> existing) {
        String path = System.getProperty("catalina.base");
        // Set only when the JVM has catalina.base. Otherwise no path is added, and any entry
        // already in the map stays.
        if (path != null) {
            existing.put("container.instance.path", path);
        }

        String info = findServerInfo();
        // Splits at the last slash: "Apache Tomcat/7.0.109" gives name "Apache Tomcat" and version
        // "7.0.109". With no slash, or a slash only at the start, neither entry is added.
        int pos = (info == null) ? -1 : info.lastIndexOf('/');
        if (pos > 0) {
            existing.put("container.name", info.substring(0, pos));
            existing.put("container.version", info.substring(pos + 1));
        }

        // Returns the same map it was given, filled in place.
        return existing;
    }

    private static String findServerInfo() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // Queries every domain. The first Server MBean with a non-null serverInfo wins, in the
            // MBean server's unspecified order.
            for (ObjectName name : server.queryNames(new ObjectName("*:type=Server"), null)) {
                Object info = server.getAttribute(name, "serverInfo");
                if (info != null) {
                    return info.toString();
                }
            }
        } catch (JMException e) {
            // not a server MBean of a servlet container
        }

        return null;
    }
}
