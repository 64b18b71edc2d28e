package com.velrerix.insight.command;

public interface CommandService {
    /**
     * Processes the command with one of the processors
     *
     * @param command command to process
     */
    void processCommand(Command command);

    /**
     * Must be paired with continueProcessing on the same thread, since they take and release a
     * write lock.
     */
    void haltProcessing();
    void continueProcessing();
}
