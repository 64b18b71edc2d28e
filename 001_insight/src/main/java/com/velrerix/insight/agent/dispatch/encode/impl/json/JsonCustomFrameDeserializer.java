package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.dispatch.plugin.json.jackson.JsonParser;
import com.velrerix.insight.dispatch.plugin.json.jackson.JsonProcessingException;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.DeserializationContext;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonDeserializer;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.util.ListUtil;

import java.io.IOException;
import java.util.Collection;

/**
 * Reads frames as SimpleFrame and restores the child-to-parent links, which the JSON does not
 * hold.
 */
public class JsonCustomFrameDeserializer extends JsonDeserializer<Frame> {
	public JsonCustomFrameDeserializer () {
		super();
	}

	/*
	 * @see com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonDeserializer#deserialize(com.velrerix.insight.dispatch.plugin.json.jackson.JsonParser, com.velrerix.insight.dispatch.plugin.json.jackson.map.DeserializationContext)
	 */
	@Override
	public Frame deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		final SimpleFrame	frame=jp.readValueAs(SimpleFrame.class);
		updateParentReference(frame);
		return frame;
	}

	protected void updateParentReference (Frame frame) {
		final Collection<? extends Frame>	children=frame.getChildren();
		if (ListUtil.size(children) > 0) {
			for (final Frame child : children) {
				// Only SimpleFrame children can take a parent, but other kinds are still descended
				// into.
				if (child instanceof SimpleFrame) {
					((SimpleFrame) child).setParent(frame);
				}
				updateParentReference(child);
			}
		}
	}
}
