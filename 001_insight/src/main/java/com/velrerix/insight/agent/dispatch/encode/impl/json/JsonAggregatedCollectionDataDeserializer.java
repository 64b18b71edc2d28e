/*
 * Rebuilds an AggregatedCollectionData from a JSON object by reading its fields one at a time into
 * locals and failing on any field name it does not recognize. After the closing brace it checks
 * that every field was present and that there is at least one message. It then builds the result
 * from the payloads taken out of their JsonMessageWrapper envelopes. The field names are the ones
 * JsonAggregatedCollectionDataSerializer writes, so the two classes must change together.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Collection;

public class JsonAggregatedCollectionDataDeserializer
			extends JsonDeserializerHelper<AggregatedCollectionData> {
	public JsonAggregatedCollectionDataDeserializer () {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public AggregatedCollectionData deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		ServerName					serverName=null;
		String						serverLabel=null;
		Long						timestamp=null;
		Collection<JsonMessageWrapper> 	messages=null;

		// Each pass takes the field name, then advances to its value so the getters below start on
		// it; the loop ends at the object's END_OBJECT.
		for (JsonToken token=null; JsonToken.END_OBJECT != (token=jp.nextToken()); /* nothing */) {
			final String	fieldName=jp.getCurrentName();
			jp.nextToken();

			if ("serverName".equals(fieldName)) {
				serverName = getObjectValue(jp, fieldName, ServerName.class, serverName);
			} else if ("serverLabel".equals(fieldName)) {
				serverLabel = getStringValue(jp, fieldName, serverLabel);
			} else if ("timestamp".equals(fieldName)) {
				timestamp = getLongValue(jp, fieldName, timestamp);
			} else if ("messages".equals(fieldName)) {
				messages = readObjectsList(jp, fieldName, JsonMessageWrapper.class, messages);
			} else {
				throw new StreamCorruptedException("Unknown field: " + fieldName);
			}
		}

		// Every field is required: a missing field leaves its local null, and a messages array
		// with no entries also fails.
		if ( (serverName == null)
		  || (StringUtil.isEmpty(serverLabel))
		  || (timestamp == null)
		  || (ListUtil.size(messages) <= 0)
		   ) {
			throw new StreamCorruptedException("Incomplete data: " + serverName + "[" + serverLabel + "]@" + timestamp + ": " + messages);
		}

		return new AggregatedCollectionData(serverName, serverLabel, timestamp, JsonMessageWrapper.extractPayload(messages));
	}
}
