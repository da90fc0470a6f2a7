/*
 * Counts request starts and ends and captures Spring's thread-bound request attributes and locale
 * at those moments. A test can then check what the servlet had bound before this listener ran, and
 * whether it was still bound at the end.
 */
package net.sf.dorvitia.rhinodin.spring;

import com.vaadin.terminal.gwt.server.HttpServletRequestListener;
import com.vaadin.ui.Window;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * A main window that records what Spring had bound when the request started and ended.
 */
public class RecordingWindow extends Window implements HttpServletRequestListener {
	/**
	 * Public so that tests read the fields directly; starts and ends count the calls to each hook.
	 */
	public RequestAttributes startAttributes;
	public Locale startLocale;
	public RequestAttributes endAttributes;
	public int starts;
	public int ends;

	public void onRequestStart(HttpServletRequest request, HttpServletResponse response) {
		starts++;
		// RequestContextHolder gives null when nothing is bound to this thread.
		startAttributes = RequestContextHolder.getRequestAttributes();
		// LocaleContextHolder falls back to the default locale when no locale context is bound.
		startLocale = LocaleContextHolder.getLocale();
	}

	public void onRequestEnd(HttpServletRequest request, HttpServletResponse response) {
		ends++;
		// Compared with startAttributes, it shows whether the same attributes were still bound
		// when the request ended.
		endAttributes = RequestContextHolder.getRequestAttributes();
	}
}
