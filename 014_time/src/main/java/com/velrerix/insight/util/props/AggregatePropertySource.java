package com.velrerix.insight.util.props;

/**
 * Looks up each property in the given sources in turn: the first one that has
 * a (non-{@code null}) value for it wins
 */
public class AggregatePropertySource implements PropertySource {
	private final PropertySource[] sources;

	public AggregatePropertySource(PropertySource... propertySources) {
		sources = propertySources;
	}

	@Override
	public String getProperty(String name) {
		for (PropertySource source : sources) {
			String value = source.getProperty(name);
			// An empty string counts as a value and ends the search; only null falls through.
			if (value != null) {
				return value;
			}
		}

		return null;
	}
}
