/*
 * Turns JSON text into arrays of Command objects, using one Jackson ObjectMapper that the
 * constructor configures and that every read then reuses. The byte, string and stream overloads
 * each wrap their input in a Reader, decoding bytes as UTF-8, and pass it to the Reader overload,
 * which binds the whole document as a Command array. Concrete command and resource classes are
 * registered as subtypes so polymorphic values can be resolved. Custom deserializers rebuild
 * frames, identifiers, histograms and application names from the compact forms that
 * JsonCommandWriter produces.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.agent.command.AgentHeartbeatCommand;
import com.velrerix.insight.agent.command.AgentIdentityCommand;
import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonApplicationNameDeserializer;
import com.velrerix.insight.color.command.ColorCommand;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.MultiCommand;
import com.velrerix.insight.config.ThisServerResource;
import com.velrerix.insight.config.command.SyncAgentCommand;
import com.velrerix.insight.config.command.SyncTraceTagRuleListCommand;
import com.velrerix.insight.config.command.v18.SyncAgentConfigCommand;
import com.velrerix.insight.histogram.HistogramDefinition;
import com.velrerix.insight.histogram.SparseHistogram;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.metric.data.command.SyncMetricDataTagCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricDistributionCommand;
import com.velrerix.insight.resource.ApplicationEndPointResource;
import com.velrerix.insight.resource.ApplicationResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.resource.command.SyncResourceCommand;
import com.velrerix.insight.resource.command.SyncResourcePropertiesCommand;
import com.velrerix.insight.trace.command.ProcessTraceCommand;
import com.velrerix.insight.trace.command.StoreTraceCommand;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.util.io.NonClosingInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.std.FromStringDeserializer;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

public class JsonCommandReader {
    /**
     * Configured only in the constructor and shared by all overloads, so any new mapping or
     * deserializer must be registered there, before the first read.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonCommandReader() {
        // Fields are filled directly whatever their access, and setters are ignored, so objects
        // are populated field by field in the same way the writer reads them out.
        VisibilityChecker<?> vc = VisibilityChecker.Std.defaultInstance()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE);
        mapper.setVisibilityChecker(vc);

        // A type id in the JSON resolves only to a class Jackson already knows, so a new command
        // or resource class must be added to this list or reading it fails.
        Class<?>[] subTypes = new Class<?>[] {
                SyncResourceCommand.class,
                ProcessTraceCommand.class,
                AgentIdentityCommand.class,
                SyncResourcePropertiesCommand.class,
                UpdateMetricDistributionCommand.class,
                UpdateMetricCommand.class,
                StoreTraceCommand.class,
                StoreTraceCommandV18.class,
                AgentHeartbeatCommand.class,
                SyncMetricDataTagCommand.class,
                SyncAgentConfigCommand.class,
                SyncAgentCommand.class,
                MultiCommand.class,
                SyncTraceTagRuleListCommand.class,
                ApplicationResource.class,
                ApplicationServerResource.class,
                ApplicationServerEndPointResource.class,
                ServerResource.class,
                ApplicationEndPointResource.class,
                EndpointApplicationServerExternalResource.class,
                ThisServerResource.class,
                NapdexTraceTagRule.class,
                ColorCommand.class
        };
        mapper.registerSubtypes(subTypes);

        SimpleModule module = new SimpleModule("insight-json", new Version(1,7,2,"insight"));
        // A value declared as TraceInterface is built as a Trace, since Jackson cannot instantiate
        // an interface by itself.
        module.addAbstractTypeMapping(TraceInterface.class, Trace.class);
        // Any property declared as Serializable is read through the helper's typed lookup instead
        // of Jackson's default binding for that declared type.
        module.addDeserializer(Serializable.class, new JsonCustomSerializableDeserializer());
        module.addDeserializer(Frame.class, new JsonCustomFrameDeserializer());
        module.addDeserializer(Operation.class, new JsonOperationDeserializer());
        module.addDeserializer(FrameId.class, new JsonFrameIdDeserializer());
        module.addDeserializer(TraceId.class, new JsonTraceIdDeserializer());
        module.addDeserializer(ResourceKey.class, new JsonResourceKeyDeserializer());
        module.addDeserializer(SparseHistogram.class, new JsonSparseHistogramDeserializer());
        module.addDeserializer(HistogramDefinition.class, new JsonHistogramDefinitionDeserializer());
        module.addDeserializer(ApplicationName.class, new JsonApplicationNameDeserializer());
        // File's fields are closed to reflection from Java 9 on: a file is read back from the path
        // that the writer gives
        module.addDeserializer(File.class, new FromStringDeserializer<File>(File.class) {
            @Override
            protected File _deserialize(String value, DeserializationContext ctxt) {
                // The JSON string is taken as the path unchanged, with no check that the file
                // exists.
                return new File(value);
            }
        });
        mapper.registerModule(module);
    }

    /**
     * Closing the reader also closes the byte-array stream, which holds no outside resource.
     */
    public Command[] deserializeJson(final byte[] incomming) throws IOException {
        Reader rdr = new InputStreamReader(new ByteArrayInputStream(incomming), "UTF-8");
        try {
            return deserializeJson(rdr);
        } finally {
            rdr.close();
        }
    }


    public Command[] deserializeJson(final String json) throws IOException {
        Reader rdr = new StringReader(json);
        try {
            return deserializeJson(rdr);
        } finally {
            rdr.close();
        }
    }

    public Command[] deserializeJson(InputStream inStream) throws IOException {
        return deserializeJson(inStream, false);
    }

    /**
     * When okToClose is false, the caller's stream is wrapped, so the close in the finally block
     * reaches the wrapper and not the caller's stream directly. The caller keeps ownership of its
     * stream.
     */
    public Command[] deserializeJson(InputStream inStream, boolean okToClose) throws IOException {
        InputStream in = okToClose ? inStream : new NonClosingInputStream(inStream);
        Reader rdr = new InputStreamReader(in, "UTF-8");
        try {
            return deserializeJson(rdr);
        } finally {
            rdr.close();
        }
    }

    /**
     * Binds the root of the document as an array. By default, a root that is a single object is
     * rejected rather than wrapped, and an empty array yields a zero-length result.
     */
    private static final TypeReference<Command[]> COMMANDS_REF = new TypeReference<Command[]>() { };
    /**
     * Does not close rdr. Whoever opened it owns it, as the overloads above show by closing their
     * readers in their own finally blocks.
     */
    public Command[] deserializeJson(final Reader rdr) throws IOException {
        return mapper.readValue(rdr, COMMANDS_REF);
    }
}
