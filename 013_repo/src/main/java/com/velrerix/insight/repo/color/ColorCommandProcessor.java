/*
 * Handles color commands by logging each one at debug level and doing nothing else.
 */
package com.velrerix.insight.repo.color;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.color.command.ColorCommand;
import com.velrerix.insight.command.AbstractProcessor;

@InsightComponent
public class ColorCommandProcessor extends AbstractProcessor<ColorCommand> {
	
	public ColorCommandProcessor() {
		// Tells the base processor which command class this handler accepts.
		super(ColorCommand.class);
	}

	@Override
	@InsightEndPoint
	public void executeCommand(ColorCommand command) {
		// The check avoids building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Got color command: " + command);
		}
	}
}
