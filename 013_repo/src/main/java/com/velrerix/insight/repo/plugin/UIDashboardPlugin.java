package com.velrerix.insight.repo.plugin;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Provides the basis for supporting the javascript resources needed for displaying
 * plugin data in the dashboard UI.
 */
public abstract class UIDashboardPlugin extends DashboardPlugin {

    private ApplicationContext appContext;

    public UIDashboardPlugin(ApplicationContext appContext) {
	super();
	this.appContext = appContext;
    }

    /**
     * Returns at most one execution, the init script at getOrder(), and none when the context does
     * not match.
     */
    public List<Execution> getExecutions(ExecutionContext context) {
	if (!validForContext(context)) {
	    return Arrays.asList(new Execution[]{});
	}

	return Arrays.asList(new Execution[] { Execution.ofResource(getResource(), getOrder())});
    }

    protected boolean validForContext(ExecutionContext context) {
	// Area must match exactly; a null area in the context throws a NullPointerException here.
	if (!context.getArea().equals(getContextArea())) {
	    return false;
	}

	// By default only logged-in users get the script; override requiresLoggedInUser to allow
	// anonymous users.
	if (requiresLoggedInUser()) {
	    return context.isLoggedIn();
	}

	return true;
    }

    /**
     * Indicates if the plugin requires that the user be logged in for the plugin
     * javascript resources to be loaded in the UI.
     *
     * @return
     */
    protected boolean requiresLoggedInUser() {
	return true;
    }

    protected abstract ExecutionContextArea getContextArea();

    protected Resource getResource() {
	return appContext.getResource(getInitResourceLocation());
    }

    protected int getOrder() {
	return Execution.RUN_NORMAL;
    }

    protected String getInitResourceLocation() {
	String pluginName = getDescriptor().getName();
	// E.g. plugin "jdbc" resolves to
	// "classpath:META-INF/public-insight-resources/jdbc/jdbc-init.js".
	return "classpath:META-INF/public-insight-resources/" + pluginName + "/" + pluginName + "-init.js";
    }

    public ApplicationContext getAppContext() {
        return appContext;
    }

}
