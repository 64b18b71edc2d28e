/*
 * Turns Command objects into pretty-printed JSON, either as a string or onto an output stream,
 * through a mapper configured once in the constructor. Only fields are written. Custom serializers
 * give frames, identifiers, histograms and application names the compact forms that
 * JsonCommandReader reads back.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonApplicationNameSerializer;
import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonCustomFrameSerializer;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.histogram.HistogramDefinition;
import com.velrerix.insight.histogram.SparseHistogram;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.TraceId;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.map.module.SimpleModule;

public class JsonCommandWriter {

    private final ObjectMapper mapper = new ObjectMapper();

    public JsonCommandWriter() {
        // Getters and is-getters are ignored and every field is written whatever its access, which
        // mirrors the reader: it fills fields and ignores setters.
        VisibilityChecker<?> vc = VisibilityChecker.Std.defaultInstance()
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY);
        mapper.setVisibilityChecker(vc);
        SerializationConfig config = mapper.getSerializationConfig();
        // Without this, a command with no visible fields would make serialization throw. With it,
        // such an object is written as {}.
        mapper.setSerializationConfig(config.without(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS));

        // Each serializer here has a deserializer for the same type registered in
        // JsonCommandReader, so changing one form means changing its pair as well.
        SimpleModule module = new SimpleModule("insight-json", new Version(1,7,2,"insight"));
        module.addSerializer(Frame.class, new JsonCustomFrameSerializer());
        module.addSerializer(FrameId.class, new JsonFrameIdSerializer());
        module.addSerializer(TraceId.class, new JsonTraceIdSerializer());
        module.addSerializer(ResourceKey.class, new JsonResourceKeySerializer());
        module.addSerializer(SparseHistogram.class, new JsonSparseHistogramSerializer());
        module.addSerializer(HistogramDefinition.class, new JsonHistogramDefinitionSerializer());
        module.addSerializer(ApplicationName.class, new JsonApplicationNameSerializer());
        mapper.registerModule(module);
    }

    /**
     * The varargs are written as a JSON array, the root shape the reader expects. A call with no
     * commands writes an empty array.
     */
    public String serializeJson(final Command... commands) throws IOException {
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        return writer.writeValueAsString(commands);
    }

    public void serializeJson(final OutputStream out, final Command... commands) throws IOException {
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        // Jackson encodes stream output as UTF-8, the charset that the reader's byte and stream
        // overloads decode with.
        writer.writeValue(out, commands);
    }
}
