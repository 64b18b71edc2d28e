/*
 * Sets up, once per test JVM in its static initializer, a temporary Insight base directory whose
 * conf folder holds the key generator's output, and a JMX receiver on the platform MBean server
 * that appends each piece of data it gets to RECEIVED. Tests call init() to force that setup,
 * build a one-frame HTTP trace with trace() and pick received data by type with received().
 * RECEIVED is shared and is cleared only by the tests themselves.
 */
package com.velrerix.insight;

import com.velrerix.insight.agent.dispatch.transform.impl.AbstractCryptoEncodingTransformerFactory;
import com.velrerix.insight.agent.dispatch.transport.impl.jmx.JmxCollectionDataTransportReceiver;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.time.TimeRange;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one agent of the test JVM: its Insight base folder (with keys made by the key generator) and
 * the dashboard's JMX receiver, whose data the tests find in {@link #RECEIVED}.
 */
public final class AgentTestSupport {
    public static final File CONF_DIR;
    public static final JmxCollectionDataTransportReceiver RECEIVER = new JmxCollectionDataTransportReceiver();
    public static final List<Serializable> RECEIVED = new CopyOnWriteArrayList<Serializable>();

    static {
        try {
            File base = Files.createTempDirectory("insight").toFile();
            CONF_DIR = new File(base, "conf");
            CONF_DIR.mkdirs();
            // Must be set before ConfigUtils is first used, since it reads insight.base once, in
            // its lazily loaded holder; its conf directory is then CONF_DIR.
            System.setProperty("insight.base", base.getPath());
            PrintStream out = System.out;
            try (PrintStream keys = new PrintStream(new File(CONF_DIR, AbstractCryptoEncodingTransformerFactory.KEYS_FILE_NAME))) {
                // The generator prints its key lines, so standard output goes to the keys file and
                // is restored in finally even if generation fails.
                System.setOut(keys);
                AbstractCryptoEncodingTransformerFactory.main(new String[] { "DES", "Blowfish" });
            } finally {
                System.setOut(out);
            }

            RECEIVER.setMbeanServer(ManagementFactory.getPlatformMBeanServer());
            // Nothing else manages this receiver, so its setup is completed by hand once the MBean
            // server is given.
            RECEIVER.afterPropertiesSet();
            RECEIVER.addCollectionDataTransportListener((transport, data) -> RECEIVED.add(data));
        } catch (Exception e) {
            // Class initialization then fails, and any later use of the class throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private AgentTestSupport() {
    }

    /**
     * Calling this loads the class and so runs the static initializer once.
     */
    public static void init() {
        // the static initializer does it all
    }

    public static Trace trace(String label) {
        Operation op = new Operation().type(OperationType.HTTP).label(label);
        op.put("status", 200L);
        // Root frame 1, with no parent, spanning 1000 to 5000 and without children; its operation
        // has status 200.
        Frame root = new SimpleFrame(FrameId.valueOf(1L), null, op, new TimeRange(1000L, 5000L), Collections.<Frame>emptyList());
        // For the label "a" the trace id is "t-a", so traces of different labels differ.
        return Trace.newInstance(ApplicationName.valueOf("localhost", "petclinic"), TraceId.valueOf("t-" + label), root);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> received(Class<T> type) {
        List<T> result = new ArrayList<T>();
        // A CopyOnWriteArrayList iterates over a snapshot, so data arriving meanwhile does not
        // disturb the loop.
        for (Serializable data : RECEIVED) {
            if (type.isInstance(data)) {
                result.add((T) data);
            }
        }
        return result;
    }
}
