package net.sf.dorvitia.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.dorvitia.util.RUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.Lifecycle;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * ServletContextListener that drives the Spring {@link org.springframework.context.Lifecycle Lifecycle} of the web application context.
 * On initialization the context gets a display name (if it has none or the default "Root ..." one), a {@link WebAppEvent} is published
 * and the context is started, if it supports Lifecycle.
 * On destruction the context is stopped, if it supports Lifecycle, and then the listener waits for the configured
 * "shutdownWaitTimeout" (init parameter, 0 in debug mode).
 */
public class SpringLifecycleSupportListener implements ServletContextListener {

	/**
	 * Event published to the Spring web application context when the web application is initialized.
	 */
	public static class WebAppEvent extends ApplicationEvent {

		private final Object servletContext;
		private final String contextPath; 
		private final WebApplicationContext ctx;

		public Object getServletContext() { return servletContext; }
		public String getContextPath() { return contextPath; }
		public WebApplicationContext getWebApplicationContext() { return ctx; }

		/**
		 * Create a new WebAppEvent.
		 *
		 * @param sourceSender      the event source, e.g. the SpringLifecycleSupportListener
		 * @param contextPath       servlet context path
		 * @param servletContext    the servlet context
		 * @param springApplicationContext     spring app context
		 */
		public WebAppEvent(final Object sourceSender, final String contextPath, final Object servletContext, final WebApplicationContext springApplicationContext) {
			super(sourceSender);
			this.contextPath = contextPath;
			this.servletContext = servletContext;
			this.ctx = springApplicationContext;
			
		}

		public String toString() {
			return this.getClass().getName() + "[src=" + source + ", contextPath=" + getContextPath() + ", servletContext=" + getServletContext() + ", spring=" + ctx + ']';
		}
	}

	private static final Logger log = LoggerFactory.getLogger(SpringLifecycleSupportListener.class);
	/**
	 * Servlet context init parameter, read as milliseconds for the shutdown sleep.
	 */
	public static final String SHUTDOWN_WAIT_TIMEOUT = "shutdownWaitTimeout";
	public static final int DEFAULT_HOOK_WAIT_TIMEOUT = 5000;
	
	/**
	 * Reset by each contextInitialized, so contextDestroyed does its work once per initialization;
	 * a repeated destroy returns at once.
	 */
	private volatile boolean stopped;
	/**
	 * Written and read only inside the synchronized lifecycle methods.
	 */
	private int waitTimeout;

	int getWaitTimeout(final ServletContext sc) {
		if (RUtil.isDebugEnabled()) {
			return 0;
		}
		try {
			final String ts = sc.getInitParameter(SHUTDOWN_WAIT_TIMEOUT);
			// A blank value such as "  " passes the length check, then fails parseInt after
			// trimming and falls back to 5000 through the catch.
			return ts == null || ts.length() == 0 ? DEFAULT_HOOK_WAIT_TIMEOUT : Integer.parseInt(ts.trim())/*throws NumberFormatException*/;
		} catch (Exception ignore) {
			return DEFAULT_HOOK_WAIT_TIMEOUT;
		}
	}

	public synchronized void contextInitialized(final ServletContextEvent event) {
		final ServletContext sc = event.getServletContext();
		waitTimeout = getWaitTimeout(sc);
		stopped = false;
		// Both lookups always run. The servlet context attribute wins, and the loader's current
		// context is the fallback; both may be null.
		final WebApplicationContext ctx = RUtil.ifNull(WebApplicationContextUtils.getWebApplicationContext(sc), ContextLoader.getCurrentWebApplicationContext());
		if (ctx != null) {
			if (ctx instanceof AbstractApplicationContext) {
				final String dn = ctx.getDisplayName() != null ? ctx.getDisplayName().trim() : "";
				// Renames when the name is empty, one character long or starts with "Root ". For
				// example, path "/my_app" and name "Demo  App" give "my app:Demo App": the leading
				// "/" is dropped and runs of spaces or "_" become one space.
				if (dn.length() < 2 || dn.startsWith("Root ")) {
					// the root context path is "", other context paths start with "/"
					final String cp = sc.getContextPath();
					((AbstractApplicationContext)ctx).setDisplayName(RUtil.PATTERN_SPACES.matcher((cp.length() > 0 ? cp.substring(1) : cp) + ':' + RUtil.str(sc.getServletContextName())).replaceAll(" "));
				}
			}
			// Published before start() is called.
			ctx.publishEvent(new WebAppEvent(this/*src*/, sc.getContextPath(), sc, ctx));
		}
		// A null context fails this check and is only logged.
		if (ctx instanceof Lifecycle) {
			log.info("contextInitialized: WebApplicationContext supports Lifecycle, let's START {}", ctx);
			((Lifecycle) ctx).start();
		} else {
			log.info("contextInitialized: WebApplicationContext doesn't support Lifecycle, can't start {}", ctx);
		}
	}

	public synchronized void contextDestroyed(final ServletContextEvent event) {
		if (stopped) {
			return;
		}
		stopped = true;
		final ServletContext sc = event.getServletContext();
		final WebApplicationContext ctx = RUtil.ifNull(WebApplicationContextUtils.getWebApplicationContext(sc), ContextLoader.getCurrentWebApplicationContext());
		if (ctx instanceof Lifecycle) {
			log.info("stop: WebApplicationContext supports Lifecycle, let's STOP {}. {}", ctx, this);
			((Lifecycle) ctx).stop();
		} else {
			log.info("stop: WebApplicationContext doesn't support Lifecycle, can't stop {}. {}", ctx, this);
		}
		// Runs after stop() even when the context could not be stopped. The wait is 0 in debug
		// mode.
		RUtil.safeSleepClearInterruptedBeforeSleep(waitTimeout);
	}
}
