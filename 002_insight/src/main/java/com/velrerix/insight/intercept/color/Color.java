package com.velrerix.insight.intercept.color;

import java.io.Serializable;

/**
 * Ties together the requests of one flow across applications. Written as
 * {@code src=<source id>;in=<in id>;out=<out id>} (each part optional): the source id
 * names the flow's first request, an out id is given to a request that leaves an
 * application, and the application receiving it takes that id as its in id.
 */
public class Color implements Serializable {
    private static final long serialVersionUID = -6089127409733101436L;

    private final String sourceId;
    private final String inId;
    private final String outId;

    Color(String sourceId, String inId, String outId) {
        this.sourceId = sourceId;
        this.inId = inId;
        this.outId = outId;
    }

    /**
     * @return The colour written in the string - {@code null} if the string is empty or
     * has no source id
     */
    public static Color valueOf(String value) {
        String src = null, in = null, out = null;
        for (String part : (value == null) ? new String[0] : value.split(";")) {
            int pos = part.indexOf('=');
            // Without '=' pos is -1, so the key is empty and the part matches no known key; it is
            // ignored.
            String key = part.substring(0, Math.max(pos, 0)).trim(), id = part.substring(pos + 1).trim();
            // An empty id is skipped, so "src=" counts as having no source id.
            if (id.isEmpty()) {
                continue;
            }
            // If a key repeats, the last value wins.
            if ("src".equals(key)) {
                src = id;
            } else if ("in".equals(key)) {
                in = id;
            } else if ("out".equals(key)) {
                out = id;
            }
        }

        // Without a source id the in and out ids are discarded too.
        return (src == null) ? null : new Color(src, in, out);
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getInId() {
        return inId;
    }

    public String getOutId() {
        return outId;
    }

    @Override
    public String toString() {
        // E.g. ("a", null, "b") prints "src=a;out=b", which valueOf reads back to the same parts.
        return "src=" + sourceId + ((inId == null) ? "" : ";in=" + inId) + ((outId == null) ? "" : ";out=" + outId);
    }
}
