/*
 * Mutable description of the context that plugin executions are requested for: an area, admin,
 * login and edition flags, and a user name.
 */
package com.velrerix.insight.repo.plugin;

public class ExecutionContext {
	/**
	 * The defaults describe an anonymous, logged-out, non-admin user in the HEAD_SCRIPT area.
	 */
	private ExecutionContextArea area = ExecutionContextArea.HEAD_SCRIPT;
	private boolean isAdmin = false;
	private boolean isLoggedIn = false;
	private boolean devEdition = false;
	private String userName = "anonymous";

	public ExecutionContext() {
		super();
	}

	/**
	 * Copies every field; each is a primitive, an enum or a String, so later setters on either
	 * object leave the other unchanged.
	 */
	public ExecutionContext(ExecutionContext copy) {
		super();
		this.area = copy.area;
		this.isAdmin = copy.isAdmin;
		this.isLoggedIn = copy.isLoggedIn;
		this.devEdition = copy.devEdition;
		this.userName = copy.userName;
	}

	public ExecutionContextArea getArea() {
		return area;
	}

	public void setArea(ExecutionContextArea area) {
		this.area = area;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public boolean isDevEdition() {
		return devEdition;
	}

	public void setDevEdition(boolean devEdition) {
		this.devEdition = devEdition;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
