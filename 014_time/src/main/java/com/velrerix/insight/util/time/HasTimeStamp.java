/*
 * Lets a value report the single Time it is stamped with.
 */
package com.velrerix.insight.util.time;

public interface HasTimeStamp {
	Time getTimeStamp();
}
