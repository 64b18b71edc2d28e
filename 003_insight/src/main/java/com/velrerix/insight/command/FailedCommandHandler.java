/*
 * Receives a command that failed, its try count and the cause.
 */
package com.velrerix.insight.command;

public interface FailedCommandHandler {

	void failedCommand(Command failedCommand, int tries, Throwable t);

}
