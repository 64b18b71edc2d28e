/*
 * Writes an AggregatedCollectionData as a JSON object with serverName, serverLabel, timestamp and
 * a messages array, wrapping each message in a JsonMessageWrapper, the form the deserializer
 * unwraps with extractPayload. That deserializer rejects unknown field names, so a field added
 * here needs a matching branch there.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

public class JsonAggregatedCollectionDataSerializer extends JsonSerializer<AggregatedCollectionData> {
	public JsonAggregatedCollectionDataSerializer () {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonSerializer#serialize(java.lang.Object, org.codehaus.jackson.JsonGenerator, org.codehaus.jackson.map.SerializerProvider)
	 */
	@Override
	public void serialize(AggregatedCollectionData value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		Collection<? extends Serializable>	msgs=value.getMessages();

		jgen.writeStartObject();
		jgen.writeObjectField("serverName", value.getServer());
		jgen.writeStringField("serverLabel", value.getServerLabel());
		jgen.writeNumberField("timestamp", value.getTimestamp());
		
		jgen.writeArrayFieldStart("messages");
		// An empty messages collection writes an empty array, which the deserializer then rejects
		// as incomplete data.
		for (final Serializable data : msgs) {
			jgen.writeObject(new JsonMessageWrapper(data));
		}
		jgen.writeEndArray();	// messages field

		jgen.writeEndObject();
	}
}
