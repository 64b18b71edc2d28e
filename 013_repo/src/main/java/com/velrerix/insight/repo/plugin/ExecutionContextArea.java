/*
 * The areas an ExecutionContext can target; new contexts start at HEAD_SCRIPT.
 */
package com.velrerix.insight.repo.plugin;

public enum ExecutionContextArea {
	HEAD_SCRIPT,
	BODY_SCRIPT,
	CONFIG_BODY_SCRIPT
}
