/*
 * Builds application member keys through two factories, one for the all-members key and one
 * wrapping a single application name.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.application.ApplicationName;

public class AppMemberKey extends AbstractResourceMemberKey<ApplicationName> {

	private AppMemberKey(boolean isAll, ApplicationName name) {
		super(isAll, name);
	}
	
	public static AppMemberKey allMemberKey() {
		// The all-members key holds no application name.
		return new AppMemberKey(true, null);
	}
	
	public static AppMemberKey memberKey(ApplicationName app) {
		return new AppMemberKey(false, app);
	}
}
