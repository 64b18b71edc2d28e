/*
 * Reads a CollectionSettingName from a JSON object field by field, accepting only name, plugin,
 * description and informational. The three strings stay null when their fields are absent and are
 * passed to the constructor as they are.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;

import java.io.IOException;
import java.io.StreamCorruptedException;

public class JsonCollectionSettingNameDeserializer
					extends JsonDeserializerHelper<CollectionSettingName> {
	public JsonCollectionSettingNameDeserializer () {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public CollectionSettingName deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		String	name=null, plugin=null, description=null;
		Boolean	info=null;
		// Each pass takes the field name, then advances to its value before the typed getter reads
		// it.
		for (JsonToken token=null; JsonToken.END_OBJECT != (token=jp.nextToken()); /* nothing */) {
			final String	fieldName=jp.getCurrentName();
			jp.nextToken();
			
			if ("name".equals(fieldName)) {
				name = getStringValue(jp, fieldName, name);
			} else if ("plugin".equals(fieldName)) {
				plugin = getStringValue(jp, fieldName, plugin);
			} else if ("description".equals(fieldName)) {
				description = getStringValue(jp, fieldName, description);
			} else if ("informational".equals(fieldName)) {
				info = getBooleanValue(jp, fieldName, info);
			} else {
				// Unknown names fail instead of being skipped, so any extra field in the input
				// fails the whole decode.
				throw new StreamCorruptedException("Unknown field: " + fieldName);
			}
		}

		return new CollectionSettingName(name, plugin, description, info.booleanValue());
	}
}
