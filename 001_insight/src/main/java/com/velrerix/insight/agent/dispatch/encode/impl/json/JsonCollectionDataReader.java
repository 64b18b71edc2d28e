/*
 * Decodes one JSON-encoded object from a stream back into a Serializable. The constructor
 * configures the shared mapper once: fields are bound directly with setters ignored, the listed
 * data classes are registered as subtypes, and a module maps each domain type to its custom
 * deserializer. decodeObject then reads the whole stream as a JsonMessageWrapper and returns the
 * value it carries. This is the same envelope JsonCollectionDataWriter.encodeObject writes.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import com.velrerix.insight.agent.dispatch.data.HeartbeatCollectionData;
import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.data.SyncAgentPropertiesCollectionData;
import com.velrerix.insight.agent.dispatch.data.TraceAnalysisCollectionData;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.map.module.SimpleModule;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.util.io.NonClosingInputStream;
import com.velrerix.insight.util.time.TimeRange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class JsonCollectionDataReader extends AbstractJsonEncoder implements StreamDecoder {
	public JsonCollectionDataReader () {
		super();

        // Field visibility ANY with setters off makes Jackson fill objects through their fields,
        // including private ones. This matches the writer, which serializes fields and ignores
        // getters.
        mapper.setVisibilityChecker(VisibilityChecker.Std.defaultInstance()
           							  .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
           							  .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
           					);

        // Registers these classes as subtypes known to the mapper, so polymorphic type information
        // in the input can resolve to them.
        mapper.registerSubtypes(Trace.class,
        		                EndPointAnalysis.class,
        		                AggregatedCollectionData.class,
        		                HeartbeatCollectionData.class,
        		                PingCollectionData.class,
        		                SyncAgentConfigCollectionData.class,
        		                SyncAgentPropertiesCollectionData.class,
        		                TraceAnalysisCollectionData.class
        		               );

        // register custom deserializers
        SimpleModule	module=createSimpleModule();

        module.addDeserializer(JsonMessageWrapper.class, new JsonMessageWrapperDeserializer());        
        module.addDeserializer(AggregatedCollectionData.class, new JsonAggregatedCollectionDataDeserializer());
        // Maps every property declared as Serializable to the custom deserializer, so such values
        // go through its own type handling rather than Jackson's default.
        module.addDeserializer(Serializable.class, new JsonCustomSerializableDeserializer());
        module.addDeserializer(Trace.class, new JsonTraceDeserializer());
        module.addDeserializer(Frame.class, new JsonCustomFrameDeserializer());
        module.addDeserializer(FrameId.class, new JsonFrameIdDeserializer());
        module.addDeserializer(Operation.class, new JsonOperationDeserializer());
        module.addDeserializer(TraceId.class, new JsonTraceIdDeserializer());
        module.addDeserializer(ResourceKey.class, new JsonResourceKeyDeserializer());
        module.addDeserializer(CollectionSettingName.class, new JsonCollectionSettingNameDeserializer());
        module.addDeserializer(ExternalResourceDescriptor.class, new JsonCustomExternalResourceDescriptorDeserializer());
        module.addDeserializer(ServerName.class, new JsonServerNameDeserializer());
        module.addDeserializer(ApplicationName.class, new JsonApplicationNameDeserializer());
        module.addDeserializer(TimeRange.class, new JsonTimeRangeDeserializer());
        
        mapper.registerModule(module);
	}

    
	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.StreamDecoder#decodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream, boolean)
	 */
	@Override
	public Serializable decodeObject(EncodeHeadersAccessor hdrs, InputStream in, boolean okToClose) throws IOException {
		// hdrs is only checked here and is not read afterwards; both arguments are required.
		if ((hdrs == null) || (in == null)) {
			throw new IllegalArgumentException("Incomplete arguments");
		}

		// When okToClose is false the stream is wrapped in NonClosingInputStream, so closing the
		// reader in the finally block leaves the caller's stream for the caller to close.
		final InputStream inStream=okToClose ? in : new NonClosingInputStream(in);
		// Uses UTF-8, the same charset the writer uses and advertises in its Content-Type header.
		Reader reader=new InputStreamReader(inStream, JSON_CHARSET);
		try {
			final JsonMessageWrapper wrapper=mapper.readValue(reader, JsonMessageWrapper.class);
			final Serializable data=wrapper.getDataValue();
			// A well-formed envelope that carries no value is reported as a corrupt stream instead
			// of returning null.
			if (data == null) {
				throw new StreamCorruptedException("No wrapped data");
			}
			
			return data;
		} finally {
			reader.close();
		}
	}
}
