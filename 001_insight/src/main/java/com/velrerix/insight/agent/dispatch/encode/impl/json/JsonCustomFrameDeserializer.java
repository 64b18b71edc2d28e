/*
 * Decodes a Frame as a SimpleFrame through the parser's codec. It then walks the frame tree
 * depth-first so that each SimpleFrame child points back to its parent frame.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.util.ListUtil;

import java.io.IOException;
import java.util.Collection;

public class JsonCustomFrameDeserializer extends JsonDeserializer<Frame> {
	public JsonCustomFrameDeserializer () {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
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
		// Children that are not SimpleFrame keep their parent unset, but their own children are
		// still visited; for example, a SimpleFrame under such a child is still linked to that
		// child.
		if (ListUtil.size(children) > 0) {
			for (final Frame child : children) {
				if (child instanceof SimpleFrame) {
					((SimpleFrame) child).setParent(frame);
				}
				updateParentReference(child);
			}
		}
	}
}
