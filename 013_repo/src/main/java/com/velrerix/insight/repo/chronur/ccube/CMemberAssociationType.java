/*
 * The two directions in which a roll-up association can link cube members.
 */
package com.velrerix.insight.repo.chronur.ccube;

public enum CMemberAssociationType {
	ROLLS_UP_FROM, ROLLS_UP_TO;
}
