package com.velrerix.insight.repo.health;

/**
 * A HealthZone identifies a subdivision of a health calc. It's a subset that contributed to the total HealthRating.
 */
public interface HealthZone {
	/**
	 * Each zone is one part of the total that contributed to the overall rating.
	 */
	String getLabel();
	HealthRating getRating();
	long getInvocationCount();
}
