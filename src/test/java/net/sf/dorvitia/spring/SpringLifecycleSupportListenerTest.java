/*
 * Starts and stops a static web application context through SpringLifecycleSupportListener, with a
 * mock servlet context. On contextInitialized the listener names the context and publishes one
 * WebAppEvent. It also starts lifecycle beans that do not start on their own. contextDestroyed
 * stops them, and a second call does nothing more. The wait timeout comes from an init parameter,
 * with a default when the parameter is missing or blank.
 */
package net.sf.dorvitia.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;

import net.sf.dorvitia.spring.SpringLifecycleSupportListener.WebAppEvent;

import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.SmartLifecycle;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class SpringLifecycleSupportListenerTest {

	/** A lifecycle bean that only starts when the context is started. */
	static class Service implements SmartLifecycle {
		boolean running;
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		/**
		 * No auto-startup, so refresh leaves it stopped and only an explicit start of the context
		 * runs it.
		 */
		public boolean isAutoStartup() { return false; }
	}

	@Test
	public void namesPublishesStartsAndStopsTheWebApplicationContext() {
		MockServletContext sc = new MockServletContext();
		sc.setContextPath("/my_app");
		sc.setServletContextName("Demo  App");
		// A zero timeout keeps the test from waiting at shutdown.
		sc.addInitParameter(SpringLifecycleSupportListener.SHUTDOWN_WAIT_TIMEOUT, "0");
		StaticWebApplicationContext ctx = new StaticWebApplicationContext();
		ctx.setServletContext(sc);
		ctx.setDisplayName("Root WebApplicationContext");
		List<WebAppEvent> events = new ArrayList<WebAppEvent>();
		Service service = new Service();
		ctx.getBeanFactory().registerSingleton("events", (ApplicationListener<WebAppEvent>) events::add);
		ctx.getBeanFactory().registerSingleton("service", service);
		ctx.refresh();
		sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);
		SpringLifecycleSupportListener listener = new SpringLifecycleSupportListener();

		listener.contextInitialized(new ServletContextEvent(sc));
		// The default display name is replaced. "/my_app" becomes "my app", with the slash dropped
		// and the underscore turned to a space, and "Demo  App" becomes "Demo App", with the
		// double space collapsed. The two are joined by a colon.
		assertEquals("my app:Demo App", ctx.getDisplayName());
		assertEquals(1, events.size());
		assertEquals("/my_app", events.get(0).getContextPath());
		assertSame(sc, events.get(0).getServletContext());
		assertSame(ctx, events.get(0).getWebApplicationContext());
		assertTrue(service.running);

		listener.contextDestroyed(new ServletContextEvent(sc));
		assertFalse(service.running);
		service.running = true;
		// running is set by hand, and a second destroy leaves it true, so the shutdown work is
		// done only once.
		listener.contextDestroyed(new ServletContextEvent(sc));
		assertTrue(service.running);

		ctx.setDisplayName("Own name");
		listener.contextInitialized(new ServletContextEvent(sc));
		// A display name other than the default is kept.
		assertEquals("Own name", ctx.getDisplayName());

		MockServletContext plain = new MockServletContext();
		assertEquals(SpringLifecycleSupportListener.DEFAULT_HOOK_WAIT_TIMEOUT, listener.getWaitTimeout(plain));
		plain.addInitParameter(SpringLifecycleSupportListener.SHUTDOWN_WAIT_TIMEOUT, " ");
		// A blank value counts as missing and gives the default.
		assertEquals(SpringLifecycleSupportListener.DEFAULT_HOOK_WAIT_TIMEOUT, listener.getWaitTimeout(plain));
	}
}
