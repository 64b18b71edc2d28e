package com.velrerix.insight.intercept.color;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.operation.Operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the colours of an incoming request (header {@value #COLOR_KEY}, comma separated
 * {@link Color}s of the caller) onto the operation being collected, under the same name,
 * as the colours the request came in with.
 */
public class ColorManager {
    static final String COLOR_KEY = "x-Insight-color";

    private static final ColorManager INSTANCE = new ColorManager();

    public static ColorManager getInstance() {
        return INSTANCE;
    }

    private ColorManager() {
        super();
    }

    /**
     * Gives the request's header values
     */
    public interface ExtractColorParams {
        String getColor(String key);
    }

    /**
     * The caller's out id of each colour becomes its in id. Does nothing if the request
     * has no colour or no operation is being collected.
     */
    public void extractColor(ExtractColorParams params) {
        // Null when no operation is being collected; the header is then ignored.
        Operation op = InterceptConfiguration.getInstance().getFrameBuilder().peek();
        String header = params.getColor(COLOR_KEY);
        if ((op == null) || (header == null)) {
            return;
        }

        StringBuilder colors = new StringBuilder();
        for (String token : header.split(",")) {
            Color color = Color.valueOf(token);
            if (color != null) {
                // The caller's out id becomes the in id and the out id is dropped: "src=s;out=o"
                // is stored as "src=s;in=o". Tokens that do not parse are left out.
                colors.append((colors.length() > 0) ? "," : "").append(new Color(color.getSourceId(), color.getOutId(), null));
            }
        }

        // When no token parses, the operation gets no value at all rather than an empty one.
        if (colors.length() > 0) {
            op.put(COLOR_KEY, colors.toString());
        }
    }

    /**
     * @return The colours the operation carries - empty if none
     */
    public static List<Color> valueOf(Operation op) {
        List<Color> colors = new ArrayList<Color>();
        Object value = op.get(COLOR_KEY);
        // The stored value is read through toString() and split on ',', the same form that
        // extractColor writes.
        for (String token : (value == null) ? new String[0] : value.toString().split(",")) {
            Color color = Color.valueOf(token);
            if (color != null) {
                colors.add(color);
            }
        }

        return colors;
    }
}
