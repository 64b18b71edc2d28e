package com.velrerix.insight.intercept.trace;

/**
 * What produced a trace, so that traces of the same end point from different sources stay apart.
 */
public enum TraceSource {
    /**
     * Marks a source found to be none, as against null: a source not looked for
     */
    NONE,
    HTTP;

    /**
     * Use this rather than a plain null check, because NONE also counts as no source.
     */
    public static boolean isNullSource(TraceSource source) {
        return (source == null) || (source == NONE);
    }
}
