/*
 * Pairs a check of whether a command is handled with its execution.
 */
package com.velrerix.insight.command;

public interface Processor {

	boolean canProcess(Command command);
	void execute(Command command);

}
