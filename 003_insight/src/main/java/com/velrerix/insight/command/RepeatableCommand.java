/*
 * Subtype of Command that declares no members of its own.
 */
package com.velrerix.insight.command;

public interface RepeatableCommand extends Command {
}
