package com.velrerix.insight.util.props;

import java.util.Collection;

/**
 * A {@link PropertySource} that can also enumerate the names it holds
 */
public interface NamedPropertySource extends PropertySource {
	/**
	 * Names whose values getProperty can return; the order depends on the implementation.
	 */
	Collection<String> getPropertyNames();
}
