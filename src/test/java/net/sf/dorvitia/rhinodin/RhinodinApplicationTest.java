/*
 * Tests RhinodinApplication's startup and access control: settings taken from servlet init
 * parameters, the order of the init hooks, each AuthorizationType against principals, session
 * attributes and container roles, a restart after close, mirroring the user into the session,
 * request-listener order, and the error and help windows. Most tests start a new application with
 * ServletTestSupport.start, which wraps Application.start in a request with the given properties.
 * The access helper also replaces the session first, so each authorization case starts clean.
 */
package net.sf.dorvitia.rhinodin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vaadin.terminal.ClassResource;
import com.vaadin.terminal.gwt.server.ApplicationServlet;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.Window;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.dorvitia.rhinodin.RhinodinApplication.AuthorizationType;
import net.sf.dorvitia.rhinodin.spring.ServletTestSupport;
import net.sf.dorvitia.util.IApplicationRequestListener;
import net.sf.dorvitia.util.IContainerLink;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

public class RhinodinApplicationTest extends ServletTestSupport {

	/** An identity that reports its own roles. */
	public static class RoleUser {
		/**
		 * Grants only "admin", the role that access requires.
		 */
		public boolean isUserInRole(String role) {
			return "admin".equals(role);
		}
	}

	/**
	 * A principal named "pat", used as a container login.
	 */
	private static final Principal PRINCIPAL = () -> "pat";

	@Test
	public void startsWithSettingsFromApplicationPropertiesWithoutAContainerLink() throws Exception {
		// Read through userSessionAttribute below; the test expects this value to become the user.
		session.setAttribute("user", "ann");
		ApplicationServlet vaadin = new ApplicationServlet();
		MockServletConfig config = new MockServletConfig(servletContext, "plain");
		// Name and value pairs, read two at a time below; some values carry spaces that are
		// expected to be trimmed, and the authorization type is given in lower case.
		String[] params = { "application", ScriptApplication.class.getName(), "script", "rhinodin/plain.js",
				"globalScript", "var g = 1;", "injectLogger", "true", "scriptEngineName", " rhino ",
				"authorizationRequired", "session_attr", "userSessionAttribute", " user ", "loginUrl", " /login ",
				"logoutURL", "/bye", "vaadinTheme", "rhinodin", "reqRoleName", "admin" };
		for (int i = 0; i < params.length; i += 2) {
			config.addInitParameter(params[i], params[i + 1]);
		}
		// The plain Vaadin servlet supplies no container link, so
		// AbstractScriptApplication.populateApplicationSettings reads script, globalScript and
		// injectLogger from these parameters.
		vaadin.init(config);
		vaadin.service(request(), new MockHttpServletResponse());
		ScriptApplication app = (ScriptApplication) app();
		assertEquals("rhinodin 1 undefined", app.getMainWindow().getCaption());
		// The user comes from the session attribute "user", found after " user " is trimmed.
		assertEquals("ann", app.getUser());
		assertEquals("/login", app.getLoginUrl());
		assertEquals("/bye", app.getLogoutURL());
		assertEquals("admin", app.getReqRoleName());
		assertEquals("rhino", app.getScriptEngineName());
		assertTrue(app.isInjectLogger());
	}

	@Test
	public void startsTheInitRunnableThenInitInternalThenInitAppAndTakesSpringProperties() throws Exception {
		List<String> calls = new ArrayList<String>();
		RhinodinApplication app = new RhinodinApplication() {
			protected void initInternal() {
				// Reads the main window, which only the init runnable sets, so "initInternal run"
				// shows the runnable ran first; initApp is expected to come after.
				calls.add("initInternal " + getMainWindow().getCaption());
			}
			protected void initApp() {
				calls.add("initApp");
			}
		};
		app.setInitRunnable(() -> app.setMainWindow(new Window("run")));
		start(app, request());
		assertEquals(Arrays.asList("initInternal run", "initApp"), calls);

		Window extra = new Window("extra");
		// Property-style setters: each listed window is added, each listed resource is registered
		// so it gets a relative location, and the listener hears user changes.
		app.setAddWindow(Collections.singletonList(extra));
		assertTrue(app.getWindows().contains(extra));
		ClassResource res = new ClassResource("x.png", new RhinodinApplication());
		app.setAddResource(Collections.singletonList(res));
		assertNotNull(app.getRelativeLocation(res));
		app.setAddListener((com.vaadin.Application.UserChangeListener) e -> calls.add("user " + e.getNewUser()));
		app.setUser("ann");
		// calls already holds the two init entries, so the listener's entry is the third.
		assertEquals("user ann", calls.get(2));
	}

	/**
	 * Starts a new application with the given authorization type, login URL "/login" and required
	 * role "admin". A Principal becomes the request's user principal, and any other non-null
	 * identity becomes the session's CLIENT_ID attribute. containerRole grants the request the
	 * "admin" role, and "/explicit" is set so a refusal shows which login URL was chosen.
	 */
	private RhinodinApplication access(String type, Object identity, boolean containerRole) throws Exception {
		// A new session for each call, so an attribute or application from an earlier case cannot
		// carry over.
		session = new MockHttpSession(servletContext);
		MockHttpServletRequest request = request();
		if (identity instanceof Principal) {
			request.setUserPrincipal((Principal) identity);
		} else if (identity != null) {
			session.setAttribute(RhinodinApplication.CLIENT_ID, identity);
		}
		if (containerRole) {
			request.addUserRole("admin");
		}
		RhinodinApplication app = new RhinodinApplication();
		app.setLoginUrlExplicit("/explicit");
		return start(app, request, "authorizationRequired", type, "loginUrl", "/login", "reqRoleName", "admin");
	}

	private void assertAllowed(Object user, RhinodinApplication app) {
		assertTrue(app.isRunning());
		assertSame(user, app.getUser());
	}

	/**
	 * A refused start leaves the application stopped with no user, sets the logout URL to a login
	 * page, and stores the start URL's path "/ctx/app/" in the session under REFERRER.
	 */
	private void assertRefused(String logoutUrl, RhinodinApplication app) {
		assertFalse(app.isRunning());
		assertNull(app.getUser());
		assertEquals(logoutUrl, app.getLogoutURL());
		assertEquals("/ctx/app/", session.getAttribute(RhinodinApplication.REFERRER));
	}

	@Test
	public void checkAccessForEachAuthorizationType() throws Exception {
		// Answers isUserInRole itself, for the cases that check the role on the session identity.
		RoleUser roleUser = new RoleUser();
		// NONE admits anyone and sets no user; PRINCIPAL needs a request principal and refuses a
		// session identity.
		assertAllowed(null, access("none", PRINCIPAL, false));
		assertAllowed(PRINCIPAL, access("PRINCIPAL", PRINCIPAL, false));
		// Refusals go to "/explicit" when some identity is present, and to "/login" when there is
		// none.
		assertRefused("/explicit", access("PRINCIPAL", "ann", false));
		assertRefused("/login", access("PRINCIPAL", null, false));
		// SESSION_ATTR needs the CLIENT_ID attribute; a principal alone does not satisfy it.
		assertAllowed("ann", access("SESSION_ATTR", "ann", false));
		assertRefused("/explicit", access("SESSION_ATTR", PRINCIPAL, false));
		assertAllowed(PRINCIPAL, access("PRINCIPAL_OR_SESSION_ATTR", PRINCIPAL, false));
		assertRefused("/login", access("PRINCIPAL_OR_SESSION_ATTR", null, false));
		// ROLE needs the container role; the user is the session identity if there is one,
		// otherwise the role name.
		assertAllowed("admin", access("ROLE", null, true));
		assertAllowed("ann", access("ROLE", "ann", true));
		assertRefused("/explicit", access("ROLE", "ann", false));
		// SESSION_ATTR_ROLE needs an identity whose own isUserInRole grants the role; a container
		// role alone is refused.
		assertAllowed(roleUser, access("SESSION_ATTR_ROLE", roleUser, false));
		assertRefused("/explicit", access("SESSION_ATTR_ROLE", "ann", true));
		// The combined type accepts either check and refuses a principal that has neither.
		assertAllowed(roleUser, access("ROLE_OR_SESSION_ATTR_ROLE", roleUser, false));
		assertAllowed("ann", access("ROLE_OR_SESSION_ATTR_ROLE", "ann", true));
		assertAllowed("admin", access("ROLE_OR_SESSION_ATTR_ROLE", null, true));
		assertRefused("/explicit", access("ROLE_OR_SESSION_ATTR_ROLE", PRINCIPAL, false));

		// a request attribute stands in for a missing session attribute
		MockHttpServletRequest request = request();
		request.setAttribute(RhinodinApplication.CLIENT_ID, "bob");
		assertAllowed("bob", start(new RhinodinApplication(), request, "authorizationRequired", "SESSION_ATTR"));
	}

	@Test
	public void theSessionScopedApplicationStartsAgainAfterCloseAndAfterARefusal() throws Exception {
		// The Spring servlet configured from servlet-app.xml serves this session's application.
		initServletWith("servlet-app.xml");
		get();
		RhinodinApplication app = (RhinodinApplication) app();
		// Authorization is turned on only after the first start, so it applies to the next start,
		// after close.
		app.setAuthorizationRequired(AuthorizationType.SESSION_ATTR);
		app.setUserSessionAttribute("user");
		app.close();
		// With no "user" attribute yet, the restart is refused and the response redirects to
		// "/login".
		assertEquals("/login", get().getRedirectedUrl());
		assertFalse(app.isRunning());
		session.setAttribute("user", "ann");
		get();
		// The next GET restarts the same application object, now with a user and a main window, so
		// a refusal does not discard the application.
		assertSame(app, app());
		assertTrue(app.isRunning());
		assertEquals("ann", app.getUser());
		assertNotNull(app.getMainWindow());
	}

	@Test
	public void parsesAuthorizationTypesAndResolvesLogoutUrls() throws Exception {
		// parse turns null or blank into NONE, ignores case and surrounding spaces, and maps "yes"
		// to PRINCIPAL_OR_SESSION_ATTR and "false" to NONE.
		assertEquals(AuthorizationType.NONE, AuthorizationType.parse(null));
		assertEquals(AuthorizationType.NONE, AuthorizationType.parse("  "));
		assertEquals(AuthorizationType.ROLE_OR_SESSION_ATTR_ROLE, AuthorizationType.parse(" role_or_session_attr_role "));
		assertEquals(AuthorizationType.PRINCIPAL_OR_SESSION_ATTR, AuthorizationType.parse("yes"));
		assertEquals(AuthorizationType.NONE, AuthorizationType.parse("false"));

		RhinodinApplication app = new RhinodinApplication();
		// A leading "$" stands for the current request's context path, so a request is opened
		// before the URL is read: "$/logout" with "/ctx" gives "/ctx/logout".
		app.setLogoutURL("$/logout");
		MockHttpServletRequest request = request();
		request.setContextPath("/ctx");
		app.onRequestStart(request, null);
		try {
			assertEquals("/ctx/logout", app.getLogoutURL());
		} finally {
			app.onRequestEnd(request, null);
		}
	}

	@Test
	public void mirrorsTheUserIntoTheSessionAndClearsItOnClose() throws Exception {
		// setUser keeps the session attribute named here in step with the user.
		RhinodinApplication app = start(new RhinodinApplication(), request(), "userSessionAttribute", "user");
		app.setMainWindow(new Window());
		app.setUser("ann");
		assertEquals("ann", session.getAttribute("user"));
		// Setting null removes the attribute from the session.
		app.setUser(null);
		assertNull(session.getAttribute("user"));
		app.setUser("bob");
		// close clears the user, the session attribute and every window.
		app.close();
		assertNull(app.getUser());
		assertNull(session.getAttribute("user"));
		assertTrue(app.getWindows().isEmpty());
	}

	@Test
	public void requestListenersHearTheContainerLinkFirstAndTheMainWindowInside() throws Exception {
		List<String> calls = new ArrayList<String>();
		RhinodinApplication app = new RhinodinApplication();
		// A proxy that is both the container link and a request listener; each entry it records
		// names the method and whether the first argument is this app.
		app.setContainerLink((IContainerLink) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IContainerLink.class, IApplicationRequestListener.class },
				(proxy, method, args) -> calls.add("link " + method.getName() + ' ' + (args[0] == app))));
		// A main window that listens for requests and records whether RI already returns the
		// application when it is called.
		class ListeningWindow extends Window implements IApplicationRequestListener {
			public void onRequestStart(com.vaadin.Application a, HttpServletRequest rq, HttpServletResponse rs) {
				calls.add("window onRequestStart " + (a == app) + ' ' + (RI.getApplication() == app));
			}
			public void onRequestEnd(com.vaadin.Application a, HttpServletRequest rq, HttpServletResponse rs) {
				calls.add("window onRequestEnd " + (rq != null));
			}
		}
		app.setMainWindow(new ListeningWindow());
		MockHttpServletRequest request = request();
		app.onRequestStart(request, null);
		assertSame(request, app.getRequest());
		assertTrue(app.isRequestThread());
		app.onRequestEnd(request, null);
		assertFalse(app.isRequestThread());
		assertNull(RI.getApplication());
		// The link is called first on start and last on end, around the window's calls, and RI
		// already returns the application during the window's onRequestStart.
		assertEquals(Arrays.asList("link onRequestStart true", "window onRequestStart true true",
				"window onRequestEnd true", "link onRequestEnd true"), calls);
	}

	@Test
	public void terminalErrorShowsTheStackTraceUnlessProductionModeAndHelpDocksRight() throws Exception {
		List<Window.Notification> shown = new ArrayList<Window.Notification>();
		// One application for each productionMode value; only the non-production one is expected
		// to show a notification.
		for (String productionMode : new String[] { "false", "true" }) {
			RhinodinApplication app = start(new RhinodinApplication(), request(), "productionMode", productionMode);
			app.setMainWindow(new Window() {
				public void showNotification(Notification notification) {
					shown.add(notification);
				}
			});
			// The ErrorEvent is given as a lambda that supplies the exception.
			app.terminalError(() -> new IllegalStateException("boom"));
		}
		assertEquals(1, shown.size());
		// The description is HTML: a line break, then the stack trace in a pre block, with lines
		// joined by "<br/>" and frames indented by a non-breaking space.
		assertTrue(shown.get(0).getDescription().startsWith("<br/><pre>java.lang.IllegalStateException: boom<br/>\u00a0at"));

		RhinodinApplication app = start(new RhinodinApplication(), request());
		app.setMainWindow(new Window());
		app.getMainWindow().setWidth("1200px");
		Window help = app.showHelp("help");
		assertTrue(app.getMainWindow().getChildWindows().contains(help));
		// With the main window 1200px wide, the help window is placed at x 900 and y 0, leaving
		// 300 pixels to its right.
		assertEquals(900, help.getPositionX());
		assertEquals(0, help.getPositionY());
		// The template name passed to showHelp ends up in a CustomLayout stored as the window's
		// data.
		assertEquals("help", ((CustomLayout) help.getData()).getTemplateName());
		// a width that is not in pixels leaves x unset
		app.getMainWindow().setSizeFull();
		assertEquals(-1, app.showHelp("help").getPositionX());
	}
}
