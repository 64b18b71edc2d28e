/*
 * Tests the agent's dispatch path end to end and piece by piece. A finished trace and a ping go
 * out through the dispatcher and are then looked up among the objects AgentTestSupport reports as
 * received. Each encoder URI, from a single scheme to a chain of names joined by '+', must give
 * back an equal trace through the shared roundTrip helper. The serial and json decoders must
 * refuse data that is not a message type, and scheme names must map to factory classes or be
 * refused. JMX transport URIs are parsed into bean name, attribute and agent id.
 */
package com.velrerix.insight.agent.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.insight.AgentTestSupport;
import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.encode.ObjectDecoder;
import com.velrerix.insight.agent.dispatch.encode.ObjectEncoder;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.agent.dispatch.encode.impl.MappedEncodeHeaders;
import com.velrerix.insight.agent.dispatch.transport.impl.jmx.JmxTransportConfig;
import com.velrerix.insight.intercept.CoreInterceptDispatcherImpl;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.intercept.operation.method.JoinPointBreakDown;
import com.velrerix.insight.intercept.operation.method.MethodOperation;
import com.velrerix.insight.intercept.operation.web.HttpOperationBean;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.time.TimeRange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UnknownFormatConversionException;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class DispatchTest {
    @BeforeClass
    public static void startDashboard() {
        // Runs once, before any test in the class, because @BeforeClass calls it a single time.
        AgentTestSupport.init();
    }

    @Test
    public void finishedTraceAndPingReachTheJmxReceiverNamedByTheAgent() throws Exception {
        Trace trace = AgentTestSupport.trace("GET /owners");
        new CoreInterceptDispatcherImpl().dispatchTrace(trace);
        // sendPing returns the ping it sent, so the same object can be searched for among the
        // received ones below.
        PingCollectionData ping = DispatcherContext.getInstance().sendPing("hello");

        List<Trace> received = AgentTestSupport.received(Trace.class);
        assertTrue(received.contains(trace));
        // indexOf finds the received trace equal to the sent one, so getServer is read from the
        // delivered copy rather than the local instance.
        assertEquals(DispatchConfiguration.getInstance().getServerName(), received.get(received.indexOf(trace)).getServer());
        assertTrue(AgentTestSupport.received(PingCollectionData.class).contains(ping));
    }

    @Test
    public void everyEncoderAndTransformChainGivesBackWhatItGot() throws Exception {
        SourceCodeLocation scl = new SourceCodeLocation("com.acme.OwnerDao", "find", 12);
        // Four URIs: noop, serial, json with a query option, and a chain of six names joined by
        // '+' that roundTrip treats as hiding the data.
        for (String uri : new String[] { "noop://ignored", "serial://ignored", "json://ignored?prettyPrint=false",
                                         "json+gzip+zip+base64+hex+des+blowfish://ignored" }) {
            // typed operations give their type, label and location through getters, not through Operation's fields
            HttpOperationBean http = new HttpOperationBean(uri);
            // Stored as a Long but read back through Number below, so a decoder may return another
            // numeric type without failing the check.
            http.put("status", 200L);
            // The child frame (id 2, 2000 to 3000 ms) lies inside the root frame's range of 1000
            // to 5000 ms, and it records a call at scl with signature "find(long)" and argument 7.
            Frame child = new SimpleFrame(FrameId.valueOf(2L), null, new MethodOperation(new JoinPointBreakDown(scl, "find(long)", new Object[] { 7L })),
                                          new TimeRange(2000L, 3000L), Collections.<Frame>emptyList());
            // The trace id includes the URI, so each pass of the loop builds a trace with its own
            // id.
            Trace trace = Trace.newInstance(ApplicationName.valueOf("localhost", "petclinic"), TraceId.valueOf("t-" + uri),
                                            new SimpleFrame(FrameId.valueOf(1L), null, http, new TimeRange(1000L, 5000L), Collections.singletonList(child)));
            Trace decoded = (Trace) roundTrip(DispatcherContext.getEncoderFactory(new URI(uri)), trace);
            assertEquals(uri, trace, decoded);
            // The trace label is expected to equal the string the HttpOperationBean was built
            // from.
            assertEquals(uri, uri, decoded.getLabel());
            Operation op = decoded.getRootFrame().getOperation();
            // assertSame requires decoding to resolve the type to the shared HTTP constant, not to
            // an equal copy.
            assertSame(uri, OperationType.HTTP, op.getType());
            assertEquals(uri, 200L, ((Number) op.get("status")).longValue());
            Operation method = decoded.getRootFrame().getChildren().get(0).getOperation();
            // The expected label "OwnerDao#find" is the short class name from scl
            // ("com.acme.OwnerDao"), then '#', then the method name "find".
            assertEquals(uri, Arrays.asList(OperationType.METHOD, "OwnerDao#find", scl),
                         Arrays.asList(method.getType(), method.getLabel(), method.getSourceCodeLocation()));
        }
    }

    @Test
    public void serialAndJsonDecodersRefuseDataOfNoMessageType() throws Exception {
        for (String uri : new String[] { "serial://ignored", "json://ignored" }) {
            try {
                // A URI is Serializable but not a message type, so both decoders must throw
                // IOException during the round trip.
                roundTrip(DispatcherContext.getEncoderFactory(new URI(uri)), new URI("orders.csv"));
                fail(uri);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    /**
     * Uses one headers instance for both directions, so anything the encoder records there is
     * visible to the decoder. Object factories turn the data into another Serializable and back.
     * Stream factories fill the headers first, write bytes into memory and decode them from a copy
     * of that buffer.
     */
    static Serializable roundTrip(EncoderFactory factory, Serializable data) throws Exception {
        MappedEncodeHeaders headers = new MappedEncodeHeaders();
        if (!factory.isStreamFactory()) {
            Serializable encoded = ((ObjectEncoder) factory.createEncoder()).encodeObject(headers, data);
            return ((ObjectDecoder) factory.createDecoder()).decodeObject(headers, encoded);
        }

        StreamEncoder encoder = (StreamEncoder) factory.createEncoder();
        encoder.prepareStreamHeaders(headers, data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.encodeObject(out, data, true);
        if (factory.getEncoderURI().getScheme().contains("+")) {  // the transforms hide the data
            // ISO-8859-1 maps every byte to one char, so any byte sequence converts. The
            // application name from the trace must not appear in the encoded bytes.
            assertFalse(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("petclinic"));
        }
        return ((StreamDecoder) factory.createDecoder()).decodeObject(headers, new ByteArrayInputStream(out.toByteArray()), true);
    }

    @Test
    public void schemeNamesTheFactoryClassAndBadSchemesAreRefused() throws Exception {
        // A mixed-case scheme with '+' is still accepted and yields the transforming factory.
        assertEquals("com.velrerix.insight.agent.dispatch.transform.impl.StreamTransformingEncoderFactory",
                     DispatcherContext.getEncoderFactory(new URI("SERIAL+Gzip://x")).getClass().getName());
        URI https = new URI("https://dashboard:8443/insight/agent");
        // The transport factory must report back the URI it was asked for.
        assertEquals(https, DispatcherContext.getCollectionDataTransportFactory(https).getTransportURI());
        // An unknown name, a name with a trailing dot, and a trailing '+' with an empty part. Any
        // of the three exception types counts as a refusal, and which one each case raises is not
        // checked.
        for (String bad : new String[] { "xml://x", "gzip.://x", "noop+://x" }) {
            try {
                DispatcherContext.createEncoderFactory(new URI(bad));
                fail(bad);
            } catch (ClassNotFoundException | UnknownFormatConversionException | InstantiationException expected) {
                // refused
            }
        }
    }

    @Test
    public void jmxUriNamesTheReceiverBeanAndAttribute() throws Exception {
        // The default transport value must parse as a valid JMX config with the listener attribute
        // and no agent id.
        JmxTransportConfig config = new JmxTransportConfig(new URI(DispatchConfiguration.DEFAULT_TRANSPORT_VALUE));
        assertTrue(config.isValid());
        assertEquals(new ObjectName("insight.agent:type=transport,flavor=jmx"), config.getMbeanName());
        assertEquals("listener", config.getAttributeName());
        assertNull(config.getAgentId());
        // The bean name is given in single quotes, and agentId is read from the query.
        assertEquals("srv-1", new JmxTransportConfig(new URI("jmx://localhost?mbeanName='a:b=c'&attribute=x&agentId=srv-1")).getAgentId());
        // A bean name without an attribute gives a config that is not valid.
        assertFalse(new JmxTransportConfig(new URI("jmx://localhost?mbeanName='a:b=c'")).isValid());
    }
}
