/*
 * Registry of page definitions keyed by entry granularity, one per roll-up layer. A lookup by a
 * granularity with no definition returns null, and iteration follows HashMap order, not layer
 * order.
 */
package com.velrerix.insight.repo.metric.data.page;

import com.velrerix.insight.util.time.Granularity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores information about pages for each roll-up layer.
 */
public class PageDefinitions implements Iterable<PageDefinition> {
	
	private final Map<Granularity, PageDefinition> defs = new HashMap<Granularity, PageDefinition>();
	
	public PageDefinitions() {
		super();
	}
	
	public void addDefinition(PageDefinition def) {
		// A second definition for the same entry granularity throws IllegalStateException, and by
		// then the map already holds the newer definition.
		PageDefinition existing = defs.put(def.getEntryWidth(), def);
		if (existing != null) {
			throw new IllegalStateException("Entry granularity [" + existing.getEntryWidth() + " defined twice");
		}
	}

	public PageDefinition getDefinition(Granularity gran) {
		return defs.get(gran);
	}
	
	public Iterator<PageDefinition> iterator() {
		return defs.values().iterator();
	}
}
