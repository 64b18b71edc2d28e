package com.velrerix.insight.command;

import java.io.Serializable;

public interface CommandFilter extends Comparable<CommandFilter>, Serializable {
    /**
     * Lower values run earlier when filters are sorted; RUN_FIRST is 1 and RUN_LAST is 100.
     */
    int RUN_LAST = 100;
    int RUN_LATER = 75;
    int RUN_NORMAL = 50;
    int RUN_EARLY = 25;
    int RUN_FIRST = 1;

    /**
     * Checks to see if a command should be allowed to go through
     *
     * @param cmd A command that has been received
     * @return true if allowed to go through, false otherwise
     */
    boolean passCommand(Command cmd);

    /**
     * Any state in the filter will have to eventually go away, allows that to go away at the appropriate time
     *
     */
    void reset();

    /**
     * Since the filters are going to be executed in a list, this gives each filter a chance to give an executed order.
     *
     * @return The order of execution
     */
    int order();
}
