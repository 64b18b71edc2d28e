/*
 * Writes an ExternalResourceDescriptor field by field through the reflective base serializer,
 * leaving out only the parentResource field.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;

import java.io.IOException;
import java.lang.reflect.Field;

public class JsonCustomExternalResourceDescriptorSerializer
					extends ReflectiveCollectionDataSerializer<ExternalResourceDescriptor> {
	public JsonCustomExternalResourceDescriptorSerializer() {
		super(ExternalResourceDescriptor.class);
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.json.ReflectiveCollectionDataSerializer#writeField(com.velrerix.insight.dispatch.util.CollectionData, org.codehaus.jackson.JsonGenerator, java.lang.String, java.lang.reflect.Field)
	 */
	@Override
	protected void writeField(ExternalResourceDescriptor value, JsonGenerator jgen, String fieldName, Field field)
			throws IOException, JsonProcessingException {
		// The name is compared exactly with the declared field name, so renaming that field in
		// ExternalResourceDescriptor would cause it to be written again.
		if ("parentResource".equals(fieldName)) {
			// the parent link is not written - it is rebuilt from the children when decoding
			return;
		}

		// Every other field, children included, is written by the base class.
		super.writeField(value, jgen, fieldName, field);
	}
}
