/*
 * Represents one metric as a member of a cube dimension, pairing its key and dimension with the
 * MetricCalculator that computes it. It reports no associations for any address or association
 * type. Identity rests on dimension and key alone, so the calculator never affects equality or
 * hashing.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;

import java.util.Collections;
import java.util.Set;

public class MetricMember implements CMember {

	private MetricMemberKey key;
	private MetricDimension dim;
	private MetricCalculator calculator;

	/**
	 * key and dim must be non-null, because hashCode and equals dereference both without checks.
	 */
	public MetricMember(MetricMemberKey key, MetricDimension dim, MetricCalculator calculator) {
		super();
		this.key = key;
		this.dim = dim;
		this.calculator = calculator;
	}

	@Override
	public Set<CMemberAssociation> getAssociations(CAddress addr) {
		// Returns the immutable empty set whatever addr is, so callers find no associations and
		// cannot add to the result.
		return Collections.emptySet();
	}

	@Override
	public Set<CMemberAssociation> getAssociations(CAddress addr, CMemberAssociationType type) {
		return Collections.emptySet();
	}

	@Override
	public CDimension getDimension() {
		return dim;
	}

	@Override
	public CMemberKey getKey() {
		return key;
	}

	public MetricCalculator getCalculator() {
		return calculator;
	}

	@Override
	public String toString() {
		return new StringBuilder("MetricMember[").append(key).append("]").toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes dim then key with prime 31, the same two fields equals compares.
		result = prime * result + dim.hashCode();
		result = prime * result + key.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a MetricMember even with the same
		// dim and key.
		if (getClass() != obj.getClass())
			return false;
		MetricMember other = (MetricMember) obj;
		if (dim.equals(other.dim) && (key.equals(other.key)))
			return true;
		return false;
	}
}
