/*
 * Runs two tests inside one weaving-enabled JVM. The first builds an embedded server with two
 * contexts and a few lambda-backed servlets, and posts to it over real HTTP. It then searches the
 * data that reached the JMX transport receiver for traces, checking the HTTP, dispatch and
 * lifecycle operations. The second test checks the body-collection filter against the settings
 * registry. It also reads the tomcat aspect's private size-method field by reflection. The helpers
 * at the bottom register servlets, post bodies, write "http-valve" settings and find a trace by
 * its root label.
 */
package com.velrerix.insight.bootstrap.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.agent.dispatch.transport.impl.jmx.JmxCollectionDataTransportReceiver;
import com.velrerix.insight.bootstrap.generic.body.AbstractHttpBodyCollectManager;
import com.velrerix.insight.bootstrap.generic.body.HttpRequestBodyCollectManager;
import com.velrerix.insight.bootstrap.tomcat.listener.StopExecutorsListener;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.ReflectionUtils;
import com.velrerix.insight.util.concurrent.InsightExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Runs with the weaving agent (surefire argLine) in an embedded Tomcat: the aspects of 005 and 006
 * are woven into the real Catalina classes, and traces reach the agent's transport - the JMX
 * receiver of the dashboard.
 */
public class TomcatAgentTest {
    @Test
    public void requestsDispatchesAndLifecyclesOfApplicationsBecomeTracesAtTheTransport() throws Exception {
        // A copy-on-write list, so the transport listener can add data from another thread while
        // the assertions below read it.
        List<Serializable> received = new CopyOnWriteArrayList<Serializable>();
        JmxCollectionDataTransportReceiver receiver = new JmxCollectionDataTransportReceiver();
        receiver.setMbeanServer(ManagementFactory.getPlatformMBeanServer());
        // Runs as the receiver's initialization step, so it comes after the MBean server is set
        // and before listeners are added.
        receiver.afterPropertiesSet();
        receiver.addCollectionDataTransportListener((transport, data) -> received.add(data));
        // The plugin jar goes under insight.base/collection-plugins. Its URL is later expected
        // among the application class loader's URLs.
        File plugins = new File(System.getProperty("insight.base"), "collection-plugins"), plugin = new File(plugins, "plugin-x-1.0.jar");
        plugins.mkdirs();
        // An empty jar is enough, since only its presence in the loader's URLs is checked.
        new JarOutputStream(new FileOutputStream(plugin)).close();
        // Request bodies are cut to 10 characters. The 26-byte body "apples-and-pears-and-plums"
        // is therefore expected as "apples-and", with bodyTotalBytes 26.
        setBodySetting("request", "active", true);
        setBodySetting("request", "limit", 10L);
        setBodySetting("response", "active", true);

        Tomcat tomcat = new Tomcat();
        File base = Files.createTempDirectory("tomcat").toFile();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the connector pick a free port, which post reads back from
        // getConnector().getLocalPort().
        tomcat.setPort(0);
        // The assertion after stop expects this listener to have shut down the executor created
        // below.
        tomcat.getServer().addLifecycleListener(new StopExecutorsListener());
        Context shop = tomcat.addContext("/shop", base.getPath()), catalog = tomcat.addContext("/catalog", base.getPath());
        // Without cross-context access, getContext("/catalog") in the order servlet would not hand
        // back the other context.
        shop.setCrossContext(true);
        servlet(shop, "/order", (req, rsp) -> {
            byte[] body = req.getReader().readLine().getBytes(StandardCharsets.UTF_8);
            rsp.setHeader("X-Shop", "1");
            rsp.getOutputStream().write(body);
            req.getRequestDispatcher("/part").include(req, rsp);    // within the application: no dispatch operations
            // A cross-context include gives the catalog its own trace, "Included in /shop/order",
            // linked to the order trace by traceId.
            req.getServletContext().getContext("/catalog").getRequestDispatcher("/info").include(req, rsp);
        });
        // Up to 12 bytes are read at offset 4 and echoed from there. For "plums" that is 5 bytes,
        // so the collected body must start at offset 4, not at 0.
        servlet(shop, "/raw", (req, rsp) -> {      // reads into the middle of its buffer
            byte[] buf = new byte[16];
            rsp.getOutputStream().write(buf, 4, req.getInputStream().read(buf, 4, 12));
        });
        servlet(shop, "/part", (req, rsp) -> rsp.getOutputStream().write('+'));
        servlet(catalog, "/info", (req, rsp) -> rsp.getOutputStream().write('!'));
        // Starting deploys both contexts, which yields the "Application Lifecycle: start" traces
        // checked at the end.
        tomcat.start();
        ExecutorService executor = InsightExecutors.newSingleThreadExecutor(getClass());
        try {
            // The cast holds only when the woven deployment gave the context an
            // InsightClassLoader, named from host "localhost" and path "shop".
            InsightClassLoader loader = (InsightClassLoader) shop.getLoader().getClassLoader();
            assertEquals(ApplicationName.valueOf("localhost", "shop"), loader.getApplicationName());
            assertTrue(Arrays.asList(((URLClassLoader) loader).getURLs()).contains(plugin.toURI().toURL()));

            // the body stays the application's
            assertEquals("apples-and-pears-and-plums+!", post(tomcat, "/shop/order", "application/x-www-form-urlencoded; charset=UTF-8", "apples-and-pears-and-plums"));
            assertEquals("plums", post(tomcat, "/shop/raw", "text/plain", "plums"));   // no charset: the body is read as utf-8
        } finally {
            // Stopping and destroying undeploys the contexts, producing the "stop" lifecycle
            // traces.
            tomcat.stop();
            tomcat.destroy();
        }
        // The executor from InsightExecutors is expected to be shut down once the server has
        // stopped, via the StopExecutorsListener.
        assertTrue(executor.isShutdown());

        Trace order = trace(received, "POST /shop/order"), info = trace(received, "Included in /shop/order");
        assertEquals(ApplicationName.valueOf("localhost", "shop"), order.getAppName());
        Operation http = order.getRootFrame().getOperation();
        OperationMap request = http.get("request", OperationMap.class), response = http.get("response", OperationMap.class);
        // The response is the 26 echoed bytes plus '+' from /part plus '!' from /catalog/info.
        // That gives 28 bytes, while the request body is cut to its first 10 characters.
        assertEquals(Arrays.asList("POST", "apples-and", 26L, 200L, 28L, "apples-and-pears-and-plums+!"), Arrays.asList(request.get("method"),
                request.get("body"), request.get("bodyTotalBytes"), response.get("statusCode"), response.get("contentSize"), response.get("body")));
        // The first collected header is the one the order servlet set.
        assertEquals("X-Shop", ((OperationMap) response.get("headers", OperationList.class).get(0)).get("name"));
        assertEquals("plums", trace(received, "POST /shop/raw").getRootFrame().getOperation().get("request", OperationMap.class).get("body"));
        // Only the cross-context include adds a child frame; the include of /part within the shop
        // does not.
        assertEquals(1, order.getRootFrame().getChildren().size());
        // The child operation of the order trace and the root of the info trace point at each
        // other's trace ids.
        Operation to = order.getRootFrame().getChildren().get(0).getOperation(), from = info.getRootFrame().getOperation();
        assertEquals(Arrays.asList("Included /catalog/info", info.getId().getId(), ApplicationName.valueOf("localhost", "catalog")),
                Arrays.asList(to.getLabel(), to.get("traceId"), info.getAppName()));
        assertEquals(order.getId().getId(), from.get("traceId"));

        trace(received, "Application Lifecycle: start localhost/shop");
        trace(received, "Application Lifecycle: stop localhost/catalog");
        // The lifecycle listener's ping reaches the transport as data whose text holds the
        // application and event.
        assertTrue(String.valueOf(received).contains("handleStartEvent(localhost|shop)[START]"));  // the listener's ping
    }

    @Test
    public void bodiesAreChosenByMediaTypeAndMethodAndResponseSizeFallsBackToContentWritten() throws Exception {
        AbstractHttpBodyCollectManager manager = HttpRequestBodyCollectManager.getInstance();
        setBodySetting("request", "active", true);
        setBodySetting("request", "content-types", "text/plain, application/json");
        setBodySetting("request", "methods", "POST");
        try {
            // Media type and method match regardless of case, and the charset parameter does not
            // stop a match.
            assertTrue(manager.collectBody("application/JSON;charset=UTF-8", "post"));
            // A null content type still passes the media-type filter.
            assertTrue(manager.collectBody(null, "POST"));
            assertFalse(manager.collectBody("text/html", "POST"));
            assertFalse(manager.collectBody("text/plain", "GET"));
            setBodySetting("request", "active", false);
            assertFalse(manager.collectBody("text/plain", "POST"));
        } finally {
            // The lists are cleared in finally so they don't remain in the shared registry for the
            // other test.
            setBodySetting("request", "content-types", "");
            setBodySetting("request", "methods", "");
        }

        // Tomcat 7.0.109's Response has no getContentCountLong
        Field sizeMethod = TomcatHttpRequestOperationCollectionAspect.class.getDeclaredField("responseSizeMethod");
        // The field is private in the aspect, so it is opened by reflection.
        sizeMethod.setAccessible(true);
        assertNull(ReflectionUtils.findMethod(Response.class, "getContentCountLong"));
        // With getContentCountLong absent, the aspect's chosen size method is getContentWritten.
        assertEquals("getContentWritten", ((Method) sizeMethod.get(new TomcatHttpRequestOperationCollectionAspect())).getName());
    }

    /**
     * Lets servlet bodies be lambdas that throw checked exceptions.
     */
    private interface Handler {
        void handle(HttpServletRequest req, HttpServletResponse rsp) throws Exception;
    }

    /**
     * Registers an anonymous servlet whose name is the path, then maps that path to it.
     */
    private static void servlet(Context context, String path, Handler handler) {
        Tomcat.addServlet(context, path, new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
                try {
                    handler.handle(req, rsp);
                } catch (Exception e) {
                    // Wrapped because service may throw only IOException or ServletException.
                    throw new IOException(e);
                }
            }
        });
        context.addServletMapping(path, path);
    }

    private static String post(Tomcat tomcat, String path, String contentType, String body) throws IOException {
        // The connector's local port is the one picked at start for port 0; setDoOutput makes the
        // request a POST.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on an error status here, so a failing servlet fails the test.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The setting name takes the form "http-valve.<request|response>.collect-body.<name>".
     */
    private static void setBodySetting(String type, String name, Serializable value) {
        CollectionSettingsRegistry.getInstance().set(new CollectionSettingName("http-valve." + type + ".collect-body." + name, "plugins"), value);
    }

    /**
     * Returns the first received trace whose root operation has the given label.
     */
    private static Trace trace(List<Serializable> received, String label) {
        for (Serializable data : received) {
            if ((data instanceof Trace) && label.equals(((Trace) data).getRootFrame().getOperation().getLabel())) {
                return (Trace) data;
            }
        }
        // The failure lists all received data to show what did arrive.
        throw new AssertionError("No trace " + label + " in " + received);
    }
}
