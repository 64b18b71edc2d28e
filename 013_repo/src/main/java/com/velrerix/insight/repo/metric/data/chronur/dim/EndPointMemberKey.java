/*
 * Builds endpoint member keys only through two factories, since the constructor is private: one
 * all-members key, one per endpoint name.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.endpoint.EndPointName;

public class EndPointMemberKey extends AbstractResourceMemberKey<EndPointName> {

	private EndPointMemberKey(boolean isAll, EndPointName name) {
		super(isAll, name);
	}
	
	public static EndPointMemberKey allMemberKey() {
		// The all-members key carries no endpoint name.
		return new EndPointMemberKey(true, null);
	}
	
	public static EndPointMemberKey memberKey(EndPointName app) {
		return new EndPointMemberKey(false, app);
	}
}
