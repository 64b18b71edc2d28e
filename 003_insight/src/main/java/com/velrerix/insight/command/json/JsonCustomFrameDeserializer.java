/*
 * Rebuilds a Frame tree from JSON as SimpleFrame objects, then walks the tree to restore each
 * child's link to the frame that contains it.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.util.ListUtil;

import java.io.IOException;
import java.util.Collection;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonCustomFrameDeserializer extends JsonDeserializer<Frame> {

    @Override
    public Frame deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        SimpleFrame frame = jp.readValueAs(SimpleFrame.class);
        updateParentReference(frame);
        return frame;

    }

    /**
     * Works depth-first: for root A with child B and grandchild C, B's parent becomes A, then C's
     * becomes B. A child that is not a SimpleFrame keeps its parent unchanged, but its own
     * children are still visited.
     */
    protected void updateParentReference(final Frame frame) {
        Collection<? extends Frame> children = frame.getChildren();
        if (ListUtil.size(children) > 0) {
            for (Frame child : children) {
                if (child instanceof SimpleFrame) {
                    ((SimpleFrame) child).setParent(frame);
                }
                updateParentReference(child);
            }
        }
    }
}
