/*
 * Decodes an ExternalResourceDescriptor through the reflective base deserializer, with special
 * handling for its children field. It then restores each child's parent link, which the matching
 * serializer leaves out. Children are read as a list of descriptors. Once the whole tree is built,
 * updateParentReference walks it depth-first and points every child at the descriptor that holds
 * it.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.util.ListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class JsonCustomExternalResourceDescriptorDeserializer
			extends ReflectiveCollectionDataDeserializer<ExternalResourceDescriptor> {
	public JsonCustomExternalResourceDescriptorDeserializer () {
		super(ExternalResourceDescriptor.class);
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.json.ReflectiveCollectionDataDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public ExternalResourceDescriptor deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		final ExternalResourceDescriptor desc=super.deserialize(jp, ctxt);
		// Runs on the descriptor this call returns; its recursion also sets the links of all
		// nested children.
		updateParentReference(desc);
		return desc;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.json.ReflectiveCollectionDataDeserializer#resolveFieldValue(org.codehaus.jackson.JsonParser, java.lang.String, java.lang.Class)
	 */
	@Override
	protected Object resolveFieldValue(JsonParser jp, String fieldName, Class<?> fieldType)
			throws IOException {
		if ("children".equals(fieldName)) {
			final Collection<ExternalResourceDescriptor> children=readObjectsList(jp, fieldName, ExternalResourceDescriptor.class, null);
			// An absent or empty array yields the shared empty list; otherwise the elements are
			// copied into a new ArrayList.
			if (ListUtil.size(children) <= 0) {
				return Collections.emptyList();
			}
			
			return new ArrayList<ExternalResourceDescriptor>(children);
		}

		// Every other field goes through the base class's reflective handling.
		return super.resolveFieldValue(jp, fieldName, fieldType);
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.json.ReflectiveCollectionDataDeserializer#validateResult(com.velrerix.insight.dispatch.util.CollectionData)
	 */
	@Override
	protected ExternalResourceDescriptor validateResult(ExternalResourceDescriptor data) throws IOException {
		// Accepts every decoded descriptor as it is.
		return data;
	}

	protected void updateParentReference (ExternalResourceDescriptor desc) {
		final Collection<? extends ExternalResourceDescriptor>	children=desc.getChildren();
		// Leaf descriptors end the recursion.
		if (ListUtil.size(children) <= 0) {
			return;
		}

		for (final ExternalResourceDescriptor child : children) {
			child.setParentDescriptor(desc);
			updateParentReference(child);
		}
	}
}
