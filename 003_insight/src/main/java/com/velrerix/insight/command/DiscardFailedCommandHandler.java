/*
 * Handles a failed command by logging it with the cause at error level and then dropping it,
 * without looking at the try count.
 */
package com.velrerix.insight.command;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiscardFailedCommandHandler implements FailedCommandHandler {
	private final Log log = LogFactory.getLog(DiscardFailedCommandHandler.class);
	
	@Override
	public void failedCommand(Command command, int tries, Throwable t) {
		//drop the command, we could not resend.
		log.error("Discarding command, " + command, t);
	}
}
