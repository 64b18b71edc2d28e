/*
 * Combines several named sources: each lookup uses the inherited first-non-null search, while the
 * name list is the union of every source's names.
 */
package com.velrerix.insight.util.props;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An {@link AggregatePropertySource} whose names are those of all its sources
 */
public class AggregateNamedPropertySource extends AggregatePropertySource implements NamedPropertySource {
	private final NamedPropertySource[] sources;

	public AggregateNamedPropertySource(NamedPropertySource... propertySources) {
		super(propertySources);
		// Keeps the same array the superclass searches, so names and lookups cover the same
		// sources.
		sources = propertySources;
	}

	@Override
	public Collection<String> getPropertyNames() {
		// A LinkedHashSet drops duplicate names and keeps first-seen order, earlier sources first.
		Set<String> names = new LinkedHashSet<String>();
		for (NamedPropertySource source : sources) {
			names.addAll(source.getPropertyNames());
		}

		return names;
	}
}
