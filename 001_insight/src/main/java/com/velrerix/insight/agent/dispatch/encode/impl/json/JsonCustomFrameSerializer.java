package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes any frame with the fields of a SimpleFrame, as {@link JsonCustomFrameDeserializer} reads
 * it, but without the parent, which would loop back up the tree. The operation is written as a plain
 * {@link Operation}, from the getters that the typed operations override and without their own
 * fields, so that its type and label survive when {@link JsonOperationDeserializer} reads it back.
 */
public class JsonCustomFrameSerializer extends JsonSerializer<Frame> {
	public JsonCustomFrameSerializer() {
		super();
	}

	@Override
	public void serialize(Frame value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		jgen.writeObjectField("id", value.getId());
		Operation op = value.getOperation();
		jgen.writeObjectFieldStart("operation");
		jgen.writeObjectField("type", op.getType());
		jgen.writeStringField("label", op.getLabel());
		jgen.writeObjectField("sourceCodeLocation", op.getSourceCodeLocation());
		// The properties object is nested in the operation object, so both must be closed before
		// the range field.
		jgen.writeObjectFieldStart("properties");
		for (String key : op.keySet()) {
			jgen.writeObjectField(key, op.get(key));
		}
		// Closes the properties object.
		jgen.writeEndObject();
		// Closes the operation object.
		jgen.writeEndObject();
		jgen.writeObjectField("range", value.getRange());
		// Children are written below their frame; with no parent field, the tree is written
		// top-down only.
		jgen.writeObjectField("children", value.getChildren());
		jgen.writeEndObject();
	}
}
