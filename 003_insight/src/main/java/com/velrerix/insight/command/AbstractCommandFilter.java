/*
 * Base filter whose reset does nothing and whose order is RUN_NORMAL; filters compare by order
 * value, ascending.
 */
package com.velrerix.insight.command;

public abstract class AbstractCommandFilter implements CommandFilter {
    private static final long serialVersionUID = -737077136596163715L;

    protected AbstractCommandFilter() {
    }

    /**
     * By default there's nothing to reset
     *
     */
    @Override
    public void reset() {
    }

    @Override
    public int order() {
        return RUN_NORMAL;
    }

    @Override
    public int compareTo(CommandFilter o) {
        // Lower order values sort first, so RUN_FIRST filters run before RUN_LAST ones.
        return this.order() - o.order();
    }
}
