package net.sf.dorvitia.util;

import com.vaadin.Application;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback invoked at the start and at the end of an application request.
 */
public interface IApplicationRequestListener {

	/**
	 * Called as a request begins; onRequestEnd is the matching call at its end.
	 */
	void onRequestStart(Application application, HttpServletRequest request, HttpServletResponse response);

	void onRequestEnd(Application application, HttpServletRequest request, HttpServletResponse response);
}
