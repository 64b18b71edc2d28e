/*
 * Encodes a Serializable as UTF-8 JSON onto a stream and supplies the matching Content-Type
 * header. The constructor chain turns a property map into a PropertySource and then into the
 * prettyPrint flag. The last constructor configures the shared mapper with custom serializers and
 * field-only visibility. encodeObject wraps the value in a JsonMessageWrapper, the envelope
 * JsonCollectionDataReader.decodeObject expects.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.map.module.SimpleModule;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.io.NonClosingOutputStream;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Map;

public class JsonCollectionDataWriter extends AbstractJsonEncoder implements StreamEncoder {
    /**
     * Property key read by the PropertySource constructor; when it is absent, pretty printing is
     * on.
     */
    public static final String	PRETTY_PRINT_PROP="prettyPrint";

	private final boolean prettyPrint;

	JsonCollectionDataWriter (Map<String,String> props) {
		this(PropertiesUtil.toPropertySource(props));
	}

	JsonCollectionDataWriter (PropertySource source) {
		// Defaults to "true" when the property is missing. Boolean.parseBoolean gives true only
		// for "true" in any letter case, so a value such as "yes" or "1" turns pretty printing
		// off.
		this(Boolean.parseBoolean(source.getProperty(PRETTY_PRINT_PROP, "true")));
	}

    JsonCollectionDataWriter (boolean beautify) {
        super();

        SimpleModule	module=createSimpleModule();

        module.addSerializer(Trace.class, new JsonTraceSerializer());
        module.addSerializer(TraceId.class, new JsonTraceIdSerializer());
        module.addSerializer(ApplicationName.class, new JsonApplicationNameSerializer());
        // NOTE !!! using special implementations
        module.addSerializer(Frame.class, new JsonCustomFrameSerializer());
        module.addSerializer(FrameId.class, new JsonFrameIdSerializer());
        module.addSerializer(ResourceKey.class, new JsonResourceKeySerializer());
        module.addSerializer(CollectionSettingName.class, new JsonCollectionSettingNameSerializer());
        module.addSerializer(AggregatedCollectionData.class, new JsonAggregatedCollectionDataSerializer());
        module.addSerializer(ExternalResourceDescriptor.class, new JsonCustomExternalResourceDescriptorSerializer());

        // Getters and is-getters are hidden and all fields are visible, so objects without a
        // custom serializer are written from their fields, including private ones. This matches
        // the reader's field-based binding.
        mapper.setVisibilityChecker(VisibilityChecker.Std.defaultInstance()
           							  .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
           							  .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
           							  .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
           					);

        mapper.registerModule(module);
        
        this.prettyPrint = beautify;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.StreamEncoder#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider, java.io.Serializable)
	 */
	@Override
	public void prepareStreamHeaders(EncodeHeadersProvider hdrs, Serializable data) {
		if ((hdrs == null) || (data == null)) {
			throw new IllegalArgumentException("Incomplete arguments");
		}

		// The header is the same for every payload; data is only checked for null.
		hdrs.setHeader(JSON_CONTENT_HEADER, JSON_CONTENT_TYPE);
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.StreamEncoder#encodeObject(java.io.OutputStream, java.io.Serializable, boolean)
	 */
	@Override
	public void encodeObject(OutputStream out, Serializable data, boolean okToClose) throws IOException {
		if ((out == null) || (data == null)) {
			throw new IllegalArgumentException("Incomplete arguments");
		}

		// The printer is chosen on each call from the flag fixed at construction.
		final ObjectWriter	objWriter=prettyPrint 
										? mapper.writerWithDefaultPrettyPrinter()
										: mapper.writer()
										;
		// With okToClose false, NonClosingOutputStream keeps the writer's close from closing the
		// caller's stream.
		final OutputStream outStream=okToClose ? out : new NonClosingOutputStream(out);
		Writer	writer=new OutputStreamWriter(outStream, JSON_CHARSET);
		try {
			objWriter.writeValue(writer, new JsonMessageWrapper(data));
		} finally {
			// Closing the OutputStreamWriter flushes its buffered characters to outStream; without
			// it, part of the JSON could stay unwritten.
			writer.close();
		}
	}
}
