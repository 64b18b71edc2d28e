package com.velrerix.insight.command;

/**
 * Sender implementations are expected to serialize and send a {@link Command}
 */
public interface CommandSender {
    /**
     * Send the given {@link Command}
     *
     * @param cmd The {@link Command} to be sent.
     */
    void sendCommand(Command cmd);
}
