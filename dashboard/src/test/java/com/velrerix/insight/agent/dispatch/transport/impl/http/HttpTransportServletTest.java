/*
 * Drives the HTTP transport servlet with encoded POSTs built on ServletMocks. The test checks that
 * it fails when no receiver is set, hands each decoded message to the receiver's listeners,
 * replies 204 when nothing is queued and 200 with the queued data otherwise, and rejects requests
 * with no agent ID or with an unknown encoder. The servlet finds its receiver through a shared
 * static holder, which the test clears before and after so no receiver leaks between tests.
 */
package com.velrerix.insight.agent.dispatch.transport.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.dashboard.ServletMocks;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpTransportServletTest {
    private final HttpTransportServlet servlet = new HttpTransportServlet();
    private final StreamEncoder encoder;
    private final StreamDecoder decoder;

    public HttpTransportServletTest() throws Exception {
        // One codec object from the serial encoder factory serves as both encoder and decoder. The
        // casts require it to implement both interfaces.
        Object codec = DispatcherContext.getEncoderFactory(new URI("serial://agent")).createEncoder();
        encoder = (StreamEncoder) codec;
        decoder = (StreamDecoder) codec;
    }

    @Test
    public void receivesMessagesAndRepliesWithPendingData() throws Exception {
        // With the holder empty the servlet has no receiver, so even a well-formed message gets a
        // 500.
        HttpTransportReceiver.INSTANCE.set(null);
        assertEquals("no receiver", 500, post("tc1", "serial://agent", "lost").status);

        HttpTransportReceiver receiver = new HttpTransportReceiver();
        // An empty property source leaves every transport setting at its default. The assertions
        // that follow expect the servlet to reach this receiver once it has been set up.
        receiver.setConfigurationSource(PropertiesUtil.toPropertySource(Collections.<String, String>emptyMap()));
        receiver.afterPropertiesSet();
        BlockingQueue<Serializable> received = new LinkedBlockingQueue<Serializable>();
        // Delivered messages go into a queue, so each check waits with a timeout instead of
        // assuming the delivery thread has already run.
        receiver.addCollectionDataTransportListener((transport, data) -> received.add(data));
        try {
            // Nothing is queued for the agent yet, so the reply has no body and the status is 204.
            assertEquals("nothing pending", 204, post("tc1", "serial://agent", "hello").status);
            assertEquals("hello", received.poll(5, TimeUnit.SECONDS));

            // "settings" waits in the receiver until the next POST arrives, and it then comes back
            // as that POST's reply body with status 200.
            receiver.sendCollectedData("settings");
            ServletMocks.Response reply = post("tc1", "serial://agent", "beat");
            assertEquals(200, reply.status);
            // The reply is decoded with the headers the servlet set. This shows the reply body
            // uses the same encoding as the request.
            assertEquals("settings", decoder.decodeObject(headers(reply.headers), new ByteArrayInputStream(reply.body.toByteArray()), true));
            assertEquals("beat", received.poll(5, TimeUnit.SECONDS));

            assertEquals("no agent ID", 500, post(null, "serial://agent", "x").status);
            assertEquals("unknown encoder", 500, post("tc2", "bogus://agent", "x").status);
            // Neither rejected request may reach the listener. The short wait suffices because no
            // message is expected to arrive.
            assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            // The receiver is torn down and the static holder cleared even if an assertion fails,
            // so later tests start with no receiver.
            receiver.destroy();
            HttpTransportReceiver.INSTANCE.set(null);
        }
    }

    /**
     * Builds a POST the way an agent would: the encoder's stream headers, the agent-ID header
     * (left out when agentId is null), the encoder URI header, and the encoded message as the
     * body.
     */
    private ServletMocks.Response post(String agentId, String encoderURI, Serializable message) throws Exception {
        Map<String, String> hdrs = new HashMap<String, String>();
        // setHeader and addHeader both overwrite the map entry, so a repeated header keeps only
        // its last value.
        encoder.prepareStreamHeaders(new EncodeHeadersProvider() {
            @Override
            public void setHeader(String name, String value) {
                hdrs.put(name, value);
            }

            @Override
            public void addHeader(String name, String value) {
                hdrs.put(name, value);
            }
        }, message);
        if (agentId != null) {
            hdrs.put(HttpTransportConfig.HTTP_SERVER_NAME_HEADER, agentId);
        }
        hdrs.put(HttpTransportConfig.HTTP_ENCODER_URI_HEADER, encoderURI);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        encoder.encodeObject(body, message, true);

        ServletMocks.Response rsp = new ServletMocks.Response();
        servlet.service(ServletMocks.request("POST", hdrs, body.toByteArray()), rsp.proxy());
        return rsp;
    }

    /**
     * Exposes the reply's header map to the decoder. Each name maps to a one-element list, which
     * holds null for an absent name.
     */
    private static EncodeHeadersAccessor headers(Map<String, String> hdrs) {
        return new EncodeHeadersAccessor() {
            @Override
            public Collection<String> getHeadersNames() {
                return hdrs.keySet();
            }

            @Override
            public List<String> getHeaderValues(String name) {
                return Collections.singletonList(hdrs.get(name));
            }

            @Override
            public String getHeaderValue(String name) {
                return hdrs.get(name);
            }
        };
    }
}
