/*
 * Turns JSON text or bytes into an array of Command objects, using one Jackson ObjectMapper that
 * the constructor configures once and both deserializeJson overloads share. The mapper fills
 * objects through their fields rather than through setters. It matches polymorphic type ids
 * against a fixed list of command, resource and tag-rule classes. It hands Frame, FrameId,
 * TraceId, ResourceKey and Serializable values to custom deserializers, and these read the shapes
 * that JsonCommandWriter's serializers produce.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.agent.command.AgentHeartbeatCommand;
import com.velrerix.insight.agent.command.AgentIdentityCommand;
import com.velrerix.insight.command.json.JsonCustomSerializableDeserializer;
import com.velrerix.insight.command.json.JsonTraceIdDeserializer;
import com.velrerix.insight.config.ThisServerResource;
import com.velrerix.insight.config.command.SyncAgentCommand;
import com.velrerix.insight.config.command.SyncTraceTagRuleListCommand;
import com.velrerix.insight.config.command.v18.SyncAgentConfigCommand;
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
import com.velrerix.insight.trace.command.ProcessTraceCommand;
import com.velrerix.insight.trace.command.StoreTraceCommand;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

public class JsonCommandReader {
    /**
     * Configured only in the constructor; both deserializeJson overloads read through this one
     * instance.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonCommandReader() {
        // Fields of any visibility, private included, are filled directly and setters are ignored,
        // so a class needs no setters to be read. The writer also works from fields, so both sides
        // see the same state.
        mapper.setVisibilityChecker(VisibilityChecker.Std.defaultInstance()
                        .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                        .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
        );
        // Registers these classes as named subtypes, so a type id in polymorphic input can be
        // matched to one of them by name.
        mapper.registerSubtypes(
                SyncResourceCommand.class,
                ProcessTraceCommand.class,
                AgentIdentityCommand.class,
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

                NapdexTraceTagRule.class
        );

        // Bundles the type mapping and the custom deserializers below; the name and version only
        // label the module.
        SimpleModule module = new SimpleModule("insight-json", new Version(1, 7, 2, "insight"));
        // Wherever a value is declared as TraceInterface, a Trace is built, since the interface
        // itself cannot be instantiated.
        module.addAbstractTypeMapping(TraceInterface.class, Trace.class);
        // Any value declared as Serializable goes through JsonCustomSerializableDeserializer
        // instead of Jackson's default handling.
        module.addDeserializer(Serializable.class, new JsonCustomSerializableDeserializer());
        // JsonCustomFrameDeserializer also restores child-to-parent links and operation
        // collections, which plain field binding would not.
        module.addDeserializer(Frame.class, new JsonCustomFrameDeserializer());
        module.addDeserializer(FrameId.class, new JsonFrameIdDeserializer());
        module.addDeserializer(TraceId.class, new JsonTraceIdDeserializer());
        // ResourceKey is read back from the flat object that JsonResourceKeySerializer writes.
        module.addDeserializer(ResourceKey.class, new JsonResourceKeyDeserializer());

        // also need to register any serializers / deserializers for things like TraceId, FrameId, ResourceKey, etc
        mapper.registerModule(module);


    }

    /**
     * Expects a top-level JSON array and turns each element into a Command. Reading from bytes
     * lets Jackson detect the character encoding itself. The anonymous TypeReference keeps the
     * Command[] target type available at runtime.
     */
    public Command[] deserializeJson(byte[] incomming) throws IOException {
        return mapper.readValue(incomming, new TypeReference<Command[]>(){});
    }

    /**
     * Same as the byte overload, but for text that is already decoded into a String.
     */
    public Command[] deserializeJson(String json) throws IOException {
        return mapper.readValue(json, new TypeReference<Command[]>(){});
    }

}
