package com.velrerix.insight.command;

import java.util.List;

/**
 * Implemented by commands that carry other commands, such as batches and retries.
 */
public interface WrapperCommand extends Command {
	/**
	 * @return List of comands
	 */
	List<Command> getCommands ();

}
