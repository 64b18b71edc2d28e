/*
 * Keys for the external resource dimension, made only through two factories: one for the all
 * member, which carries no name, and one per named resource.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.remote.ExternalResourceName;

public class ExternalResourceMemberKey extends AbstractResourceMemberKey<ExternalResourceName> {
	private ExternalResourceMemberKey(boolean isAll, ExternalResourceName name) {
		super(isAll, name);
	}

	public static ExternalResourceMemberKey allMemberKey() {
		return new ExternalResourceMemberKey(true, null);
	}
	
	public static ExternalResourceMemberKey memberKey(ExternalResourceName name) {
		return new ExternalResourceMemberKey(false, name);
	}
}
