package net.sf.dorvitia.rhinodin.spring;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.WebApplicationContext;

import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.dorvitia.rhinodin.RhinodinApplication;

import org.junit.After;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * A SpringVaadinApplicationServlet in a mock servlet context, serving GET requests of one session.
 */
public abstract class ServletTestSupport {
	protected final MockServletContext servletContext = new MockServletContext();
	protected MockHttpSession session = new MockHttpSession(servletContext);
	protected SpringVaadinApplicationServlet servlet;

	/** Starts the servlet "app" with the given init parameters as name, value pairs. */
	protected SpringVaadinApplicationServlet initServlet(String... params) throws Exception {
		MockServletConfig config = new MockServletConfig(servletContext, "app");
		for (int i = 0; i < params.length; i += 2) {
			config.addInitParameter(params[i], params[i + 1]);
		}
		servlet = new SpringVaadinApplicationServlet();
		servlet.init(config);
		return servlet;
	}

	/** Starts the servlet with its own context from a test resource. */
	protected SpringVaadinApplicationServlet initServletWith(String xml, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "servletContextConfigLocation";
		all[1] = "classpath:rhinodin/" + xml;
		System.arraycopy(params, 0, all, 2, params.length);
		return initServlet(all);
	}

	protected MockHttpServletRequest request() {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/");
		request.setPathInfo("/");
		request.setSession(session);
		return request;
	}

	protected MockHttpServletResponse get(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	protected MockHttpServletResponse get() throws Exception {
		return get(request());
	}

	/** Starts the application as Vaadin's servlet does, with the given properties as pairs. */
	protected <A extends RhinodinApplication> A start(A app, HttpServletRequest request, String... props) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < props.length; i += 2) {
			p.setProperty(props[i], props[i + 1]);
		}
		app.onRequestStart(request, null);
		try {
			app.start(new URL("http://localhost/ctx/app/"), p, WebApplicationContext.getApplicationContext(session));
		} finally {
			app.onRequestEnd(request, null);
		}
		return app;
	}

	/** The one application in the session's Vaadin context. */
	protected Application app() {
		return WebApplicationContext.getApplicationContext(session).getApplications().iterator().next();
	}

	@After
	public void destroyServlet() {
		if (servlet != null) {
			servlet.destroy();
		}
	}
}
