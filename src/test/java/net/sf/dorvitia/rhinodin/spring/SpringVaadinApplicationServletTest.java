/*
 * Runs SpringVaadinApplicationServlet against the mock servlet context, session and requests held
 * by ServletTestSupport. A typical test calls initServlet or initServletWith with init parameters,
 * then get() for a request, then reads the session's application through app(). The tests cover
 * these cases: where the Spring context comes from, the errors each bad init parameter gives, and
 * how request attributes and locale are bound during a request. They also cover bean lookup and
 * wiring through the servlet as container link, and the session monitor that handles passivation
 * and activation. Replacer's static field is shared by every context in the JVM, so each test that
 * sets it must clear it afterwards.
 */
package net.sf.dorvitia.rhinodin.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.WebApplicationContext;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSessionEvent;

import net.sf.dorvitia.rhinodin.RhinodinApplication;
import net.sf.dorvitia.rhinodin.spring.SpringVaadinApplicationServlet.HttpSessionMonitor;

import org.junit.Test;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.SerializationUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class SpringVaadinApplicationServletTest extends ServletTestSupport {

	/** Replaces an application that is configured while {@link #replacement} is set. */
	public static class Replacer implements BeanPostProcessor {
		/**
		 * Static, so it reaches the post-processor instance that Spring creates from the XML; it
		 * must be reset to null, or every later Application bean in any test would be swapped.
		 */
		static Application replacement;
		public Object postProcessAfterInitialization(Object bean, String beanName) {
			// Only Application beans are swapped, and only while a replacement is set; every other
			// bean passes through unchanged.
			return replacement != null && bean instanceof Application ? replacement : bean;
		}
	}

	/**
	 * The context is refreshed before it is published under the standard root attribute, so a
	 * servlet initialised afterwards finds a ready root to use as parent or as its own context.
	 */
	private XmlWebApplicationContext rootContext(String xml) {
		XmlWebApplicationContext root = new XmlWebApplicationContext();
		root.setServletContext(servletContext);
		root.setConfigLocation("classpath:rhinodin/" + xml);
		root.refresh();
		servletContext.setAttribute(org.springframework.web.context.WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		return root;
	}

	private HttpSessionMonitor monitor() {
		// The attribute key carries the application bean name "app"; it is null when passivation
		// support is disabled, as the last test relies on.
		return (HttpSessionMonitor) session.getAttribute("RhinodinHttpSessionMonitor.app");
	}

	@Test
	public void servesTheApplicationBeanFromItsOwnContextWithTheRootAsParent() throws Exception {
		XmlWebApplicationContext root = rootContext("root.xml");
		initServletWith("servlet-app.xml");
		ConfigurableApplicationContext own = (ConfigurableApplicationContext) servlet.getWebApplicationContext();
		// With its own config file the servlet builds a child context whose parent is the root.
		assertSame(root, own.getParent());
		assertSame(servlet, servletContext.getAttribute(servlet.getContainerLinkContextAttributeName()));

		get();
		RhinodinApplication app = (RhinodinApplication) app();
		assertEquals("app", app.getBeanName());
		assertSame(servlet, app.getContainerLink(true));
		assertTrue(app.getMainWindow() instanceof RecordingWindow);

		AtomicInteger counter = servlet.getBean("counter");
		// Refreshing rebuilds the servlet's own context, so the singleton counter is created anew.
		servlet.refresh();
		assertNotSame(counter, servlet.getBean("counter"));

		servlet.destroy();
		servlet = null;
		// Destroy closes only the servlet's own context; the root it merely points to stays
		// active.
		assertFalse(own.isActive());
		assertTrue(root.isActive());
	}

	@Test
	public void usesTheRootOrTheNamedContextAndFindsTheOneApplicationOfItsClass() throws Exception {
		XmlWebApplicationContext root = rootContext("servlet-app.xml");
		// With no own context ("disable") and no bean name ("none"), the servlet uses the root
		// itself and finds the application as the one bean of the given class.
		initServlet("applicationBean", "none", "application", RhinodinApplication.class.getName(),
				"servletContextConfigLocation", "disable");
		assertSame(root, servlet.getWebApplicationContext());
		get();
		assertEquals("app", ((RhinodinApplication) app()).getBeanName());
		servlet.destroy();
		servlet = null;
		assertTrue(root.isActive());

		// contextAttribute makes the servlet take its context from that servlet-context attribute
		// instead of creating one.
		servletContext.setAttribute("named", root);
		initServlet("contextAttribute", "named");
		assertSame(root, servlet.getWebApplicationContext());
	}

	@Test
	public void initParameterErrors() throws Exception {
		// Each bad parameter fails differently: an absent attribute fails with
		// IllegalStateException, and an unknown class name fails with ServletException.
		try {
			initServlet("contextAttribute", "missing");
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			initServlet("contextClass", "no.such.Context");
			fail();
		} catch (ServletException expected) {
		}
		try {
			// A class that loads but is no application context fails with Spring's
			// ApplicationContextException.
			initServletWith("servlet-app.xml", "contextClass", String.class.getName());
			fail();
		} catch (ApplicationContextException expected) {
		}
		try {
			initServlet("application", "no.such.Application");
			fail();
		} catch (ServletException expected) {
		}
		rootContext("root.xml");
		// Here init succeeds although root.xml holds no application; the error comes only on the
		// first request, when the single Application bean is looked up.
		initServlet("servletContextConfigLocation", "");
		try {
			get();
			fail();
		} catch (ServletException expected) {
			assertTrue(expected.getMessage().contains("Couldn't find ONE Application.class bean"));
		}
	}

	@Test
	public void bindsSpringRequestScopeAndLocaleDuringEachRequest() throws Exception {
		// Turns on the binding of a ServletWebRequest to Spring's RequestContextHolder for each
		// request.
		initServletWith("servlet-app.xml", "createServletWebRequest", "true");
		get();
		MockHttpServletRequest request = request();
		request.addPreferredLocale(Locale.GERMAN);
		get(request);
		RecordingWindow w = (RecordingWindow) app().getMainWindow();
		// the first request started before the application built its main window
		assertEquals(1, w.starts);
		assertEquals(2, w.ends);
		assertSame(request, ((ServletWebRequest) w.startAttributes).getRequest());
		// The same attributes object is seen at start and end, and the holder is emptied once the
		// request is over.
		assertSame(w.startAttributes, w.endAttributes);
		assertEquals(Locale.GERMAN, w.startLocale);
		assertNull(RequestContextHolder.getRequestAttributes());
		// the session-scoped application bean is kept by Spring in the session
		assertSame(app(), session.getAttribute("app"));
	}

	@Test
	public void containerLinkLooksUpAndWiresBeans() throws Exception {
		rootContext("root.xml");
		initServletWith("servlet-app.xml");
		get();
		RhinodinApplication app = (RhinodinApplication) app();
		AtomicInteger counter = servlet.getBean("counter");
		// The counter resolves alike by name, by type and by name with type; "rootName" comes from
		// the parent context.
		assertSame(counter, servlet.getBean(AtomicInteger.class));
		assertSame(counter, servlet.getBean("counter", AtomicInteger.class));
		assertSame(servlet.getWebApplicationContext(), servlet.getDIContainer());
		assertEquals("root", servlet.getBean("rootName"));

		RhinodinApplication other = new RhinodinApplication();
		// configureBean applies the "app" definition to an outside object and returns that same
		// object, so its bean name and login URL are set from the XML.
		assertSame(other, servlet.configureBean(other, "app"));
		assertEquals("app", other.getBeanName());
		assertEquals("/login", other.getLoginUrl());
		RhinodinApplication wired = new RhinodinApplication();
		servlet.autowireBean(wired);
		assertSame(servlet, wired.getContainerLink(true));

		RhinodinApplication bound = new RhinodinApplication();
		// The lookups through app run between another application's onRequestStart and
		// onRequestEnd; the finally ends that request even when an assertion fails.
		bound.onRequestStart(request(), null);
		try {
			assertSame(counter, app.getBean("counter"));
			assertSame(counter, app.getBean(AtomicInteger.class));
			assertSame(counter, app.getBean("counter", AtomicInteger.class));
			assertSame(counter, app.getBeanSmart("counter", null));
			// When a non-null value is passed in, getBeanSmart returns that value instead of the
			// bean; with null it looks the bean up.
			assertEquals("old", app.getBeanSmart("counter", "old"));
			assertSame(servlet.getWebApplicationContext(), app.getDIContainer());
		} finally {
			bound.onRequestEnd(request(), null);
		}
		// Each of these must fail with IllegalArgumentException: an unknown name, a type with no
		// matching bean, a bean of the wrong type, and an unknown definition for configureBean.
		for (Runnable missing : new Runnable[] {
				() -> servlet.getBean("missing"),
				() -> servlet.getBean(Locale.class),
				() -> servlet.getBean(Integer.class),
				() -> servlet.getBean("counter", String.class),
				() -> servlet.configureBean(new Object(), "missing") }) {
			try {
				missing.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void wireMonitorRewiresAndReplacesTheSessionApplicationOnActivation() throws Exception {
		initServletWith("servlet-app.xml");
		get();
		RhinodinApplication app = (RhinodinApplication) app();
		// Clearing the login URL makes the rewiring on activation visible.
		app.setLoginUrl(null);
		HttpSessionMonitor monitor = monitor();
		// Activation applies the bean definition again to the existing application, which stays
		// the session's application.
		monitor.sessionDidActivate(new HttpSessionEvent(session));
		assertEquals("/login", app.getLoginUrl());
		assertSame(app, app());

		RhinodinApplication replacement = new RhinodinApplication();
		Replacer.replacement = replacement;
		try {
			// With the Replacer set, re-configuring returns another object; the monitor puts it in
			// the session, and only one application stays registered with the Vaadin context.
			monitor.sessionDidActivate(new HttpSessionEvent(session));
		} finally {
			Replacer.replacement = null;
		}
		assertSame(replacement, app());
		assertEquals(1, WebApplicationContext.getApplicationContext(session).getApplications().size());
	}

	@Test
	public void invalidateAndDisabledPassivationSettings() throws Exception {
		// In "invalidate" mode, passivation drops all session attributes but the monitor.
		initServletWith("servlet-app.xml", "sessionPassivationSupport", "invalidate");
		get();
		HttpSessionEvent event = new HttpSessionEvent(session);
		monitor().sessionWillPassivate(event);
		// only the monitor stays, to invalidate the session on activation
		assertEquals(Collections.singletonList("RhinodinHttpSessionMonitor.app"), Collections.list(session.getAttributeNames()));
		// A copy of the monitor is serialized here so that a restore without the activation call
		// can be simulated.
		byte[] stored = SerializationUtils.serialize(monitor());
		monitor().sessionDidActivate(event);
		assertTrue(session.isInvalid());
		// restored without an activation call, the session ends on its first request
		session = new org.springframework.mock.web.MockHttpSession(servletContext);
		session.setAttribute("RhinodinHttpSessionMonitor.app", SerializationUtils.deserialize(stored));
		MockHttpServletRequest request = request();
		// The restored monitor is only in the session, and the first request through the servlet
		// invalidates that session.
		servlet.onRequestStart(null, request, null);
		servlet.onRequestEnd(null, request, null);
		assertTrue(session.isInvalid());
		servlet.destroy();

		session = new org.springframework.mock.web.MockHttpSession(servletContext);
		// The mode is given in upper case here, so the value is matched without regard to case.
		initServletWith("servlet-app.xml", "sessionPassivationSupport", "DISABLED");
		get();
		assertNull(monitor());
	}
}
