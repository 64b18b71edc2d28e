/*
 * Round-trips commands through the JSON writer and reader. The first test serializes every sample
 * command as one array and checks that each reads back as the same class. It also checks that
 * rewriting the read commands gives the same JSON text. The second test fills an external resource
 * with every field and sends it with a trace, a gauge and a stored trace. It then checks their
 * fields, the parent links inside the trace and the histogram bins.
 */
package com.velrerix.insight.command.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandTestUtil;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricDistributionCommand;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.command.SyncResourceCommand;
import com.velrerix.insight.trace.command.ProcessTraceCommand;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;

import java.util.Arrays;

import org.junit.Test;

public class JsonCommandCodecTest {
    private final JsonCommandWriter writer = new JsonCommandWriter();
    private final JsonCommandReader reader = new JsonCommandReader();

    @Test
    public void readsBackEveryKindOfCommand() throws Exception {
        Command[] commands = CommandTestUtil.createCommandArray();
        String json = writer.serializeJson(commands);
        Command[] read = reader.deserializeJson(json);
        assertEquals(commands.length, read.length);
        for (int i = 0; i < commands.length; i++) {
            // assertSame on the class shows the reader rebuilds each concrete type, not just a
            // shared supertype.
            assertSame(commands[i].getClass(), read[i].getClass());
        }
        // Writing the read commands again must reproduce the original text exactly, so no field is
        // dropped or changed by a round trip.
        assertEquals(json, writer.serializeJson(read));
    }

    @Test
    public void keepsTracesResourceKeysAndHistograms() throws Exception {
        ApplicationName app = ApplicationName.valueOf("localhost", "shop");
        // Every argument is set, with an end point key on host2 and two different external
        // resource names, so a field swapped in the round trip would show.
        EndpointApplicationServerExternalResource ext = new EndpointApplicationServerExternalResource(
                EndPointName.valueOf("CartController#show"), app, ServerName.valueOf("host1"), ExternalResourceName.valueOf("http|stock|80|/items"),
                "http", "tomcat", "stock service", "stock", 80, "c1;o2", false,
                ApplicationServerEndPointResource.makeKey(app, ServerName.valueOf("host2"), EndPointName.valueOf("ItemController#list"), TraceSource.HTTP),
                ExternalResourceName.valueOf("http|stock|80|services"), false, null, TraceSource.HTTP);
        Command[] commands = { new SyncResourceCommand(ext), CommandTestUtil.getProcessTraceCommand(), CommandTestUtil.getUpdateGauge(),
                               CommandTestUtil.getStoreTraceCommand() };
        Command[] read = reader.deserializeJson(writer.serializeJson(commands));
        // The first three compare by equals; the stored trace command is checked field by field
        // below.
        assertEquals(Arrays.asList(commands).subList(0, 3), Arrays.asList(read).subList(0, 3));

        EndpointApplicationServerExternalResource back = (EndpointApplicationServerExternalResource) ((SyncResourceCommand) read[0]).getResource();
        assertEquals(ext.getDestination(), back.getDestination());
        // The destination can be rebuilt from the read-back key alone and matches the original.
        assertEquals(ext.getDestination(), EndpointApplicationServerExternalResource.makeDestinationKey(back.getKey()));
        assertEquals(Arrays.asList(ext.getParent(), ext.getColor(), ext.getTraceSource(), ext.getApplicationEndPointKey()),
                     Arrays.asList(back.getParent(), back.getColor(), back.getTraceSource(), back.getApplicationEndPointKey()));

        Frame root = ((ProcessTraceCommand) read[1]).getTrace().getRootFrame();
        // The child's parent is the very root object, so the reader links frames to their parents
        // rather than making copies.
        assertSame(root, root.getChildren().get(0).getParent());
        assertEquals(CommandTestUtil.getUpdateGauge().getValue().getHistogram().getBins(),
                     ((UpdateMetricDistributionCommand) read[2]).getValue().getHistogram().getBins());

        // Compares trace, resource keys, tags and the first error's message between the sent and
        // the read stored-trace command.
        StoreTraceCommandV18 store = (StoreTraceCommandV18) commands[3], storeBack = (StoreTraceCommandV18) read[3];
        assertEquals(Arrays.asList(store.getTrace(), store.getResourceKeys(), store.getTags(), store.getErrors().get(0).getMessage()),
                     Arrays.asList(storeBack.getTrace(), storeBack.getResourceKeys(), storeBack.getTags(), storeBack.getErrors().get(0).getMessage()));
    }
}
