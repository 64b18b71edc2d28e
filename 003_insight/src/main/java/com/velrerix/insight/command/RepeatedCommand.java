package com.velrerix.insight.command;

/**
 * Common interface for a {@link Command} that can be re-sent multiple times,
 * keeping track of number of times it has been re-sent
 *
 */
public interface RepeatedCommand extends WrapperCommand {
	/**
	 * @return The number of times the actual command has been re-sent
	 */
	int getTries ();
}
