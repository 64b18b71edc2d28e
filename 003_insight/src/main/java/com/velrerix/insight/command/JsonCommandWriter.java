/*
 * Turns a Command array into indented JSON, using one Jackson ObjectMapper configured in the
 * constructor. Output is built from fields alone. Frame, FrameId, TraceId and ResourceKey are
 * written by custom serializers, whose shapes JsonCommandReader's deserializers read back.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonCustomFrameSerializer;
import com.velrerix.insight.command.json.JsonFrameIdSerializer;
import com.velrerix.insight.command.json.JsonTraceIdSerializer;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.TraceId;

import java.io.IOException;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.map.module.SimpleModule;

public class JsonCommandWriter {
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonCommandWriter() {
        // Getter and is-getter methods are ignored and fields of any visibility are written, so
        // only stored state appears in the output, never values computed by getters.
        mapper.setVisibilityChecker(VisibilityChecker.Std.defaultInstance()
                        .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
        );

        // Each serializer here pairs with a deserializer registered for the same type in
        // JsonCommandReader, so changing one side's format breaks the other.
        SimpleModule module = new SimpleModule("insight-json", new Version(1, 7, 2, "insight"));
        module.addSerializer(Frame.class, new JsonCustomFrameSerializer());
        module.addSerializer(FrameId.class, new JsonFrameIdSerializer());
        module.addSerializer(TraceId.class, new JsonTraceIdSerializer());
        module.addSerializer(ResourceKey.class, new JsonResourceKeySerializer());

        // also need to register any serializers / deserializers for things like TraceId, FrameId, ResourceKey, etc
        mapper.registerModule(module);


    }

    public String serializeJson(Command[] commands) throws IOException {
        // The pretty-printing writer adds line breaks and indentation; the text is larger but
        // parses the same.
        ObjectWriter writer = mapper.defaultPrettyPrintingWriter();
        return writer.writeValueAsString(commands);
    }
}
