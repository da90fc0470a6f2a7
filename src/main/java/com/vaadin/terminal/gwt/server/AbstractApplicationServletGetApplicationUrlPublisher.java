package com.vaadin.terminal.gwt.server;

import com.vaadin.Application;

/**
 * Lives in Vaadin's server package to reach the protected members of Vaadin's
 * AbstractWebApplicationContext.
 */
public abstract class AbstractApplicationServletGetApplicationUrlPublisher {

	/**
	 * Puts newApp in oldApp's place among the context's applications and drops oldApp's
	 * communication manager, so the session's next request is served by newApp.
	 * Nothing changes when both are the same object.
	 */
	public static void replaceApplication(WebApplicationContext context, Application oldApp, Application newApp) {
		if (oldApp == newApp) return;
		context.applications.remove(oldApp);
		context.applications.add(newApp);
		context.applicationToAjaxAppMgrMap.remove(oldApp);
	}
}
