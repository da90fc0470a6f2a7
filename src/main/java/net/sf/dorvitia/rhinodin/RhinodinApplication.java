/*
 * Vaadin application base that, on init, decides from an AuthorizationType whether the current
 * request may use the application and then builds the main window, either from a named bean
 * fetched through an IContainerLink or by running a Runnable, before calling the initInternal and
 * initApp hooks. Settings come from setters or, when no container link is found, from application
 * properties. The servlet request and response are held only between onRequestStart and
 * onRequestEnd, which also forward those events to the container link and the main window. Access
 * checks and container-link lookup read that held request, so they must run inside that window.
 */
package net.sf.dorvitia.rhinodin;

import com.vaadin.Application;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.service.ApplicationContext;
import com.vaadin.terminal.ApplicationResource;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.Terminal;
import com.vaadin.terminal.gwt.server.HttpServletRequestListener;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.Window;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.dorvitia.util.IApplicationRequestListener;
import net.sf.dorvitia.util.IContainerLink;
import net.sf.dorvitia.util.RUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RhinodinApplication extends Application 
implements HttpServletRequestListener, IContainerLink.CLAware, IContainerLink {

	private static final Logger log = LoggerFactory.getLogger(RhinodinApplication.class);

    public static final String REFERRER = "REFERRER";
	public static final String CLIENT_ID = "CLIENT_ID";

	/**
	 * Each value selects one branch of checkAccess, which decides where the user object comes from
	 * and whether a role must be confirmed.
	 */
	static public enum AuthorizationType {
		NONE, PRINCIPAL, SESSION_ATTR, PRINCIPAL_OR_SESSION_ATTR,
		ROLE, SESSION_ATTR_ROLE, ROLE_OR_SESSION_ATTR_ROLE
		; 
		/**
		 * Matches after trimming and upper-casing, so " role " gives ROLE, while null, empty or
		 * blank gives NONE. An unknown name is logged and then treated as a flag:
		 * PRINCIPAL_OR_SESSION_ATTR if RUtil.isTrueStr accepts it, otherwise NONE.
		 */
		static public AuthorizationType parse(String param) {
			if (param == null || param.length() == 0) return NONE;
			String s = param.trim();
			if (s.length() == 0) return NONE;
			// A fixed locale keeps the upper-casing independent of the server's default locale,
			// such as the Turkish dotless i.
			s = s.toUpperCase(Locale.ENGLISH);

			try {
				return AuthorizationType.valueOf(s);
			} catch (IllegalArgumentException e) {
				log.error("parse: unknown AuthorizationType: {}", param, e);
			}
			return RUtil.isTrueStr(s) ? PRINCIPAL_OR_SESSION_ATTR : NONE;
		}
	}
	/**
	 * NONE makes checkAccess allow every request without looking for a user.
	 */
	private AuthorizationType authorizationRequired = AuthorizationType.NONE;
	/**
	 * Name of the session and request attribute holding the user; when null, lookups use
	 * CLIENT_ID, and setUser does not mirror the user into the session.
	 */
	private String userSessionAttribute;
	/**
	 * Role passed both to the servlet request's role check and to a user object's own
	 * isUserInRole; it also becomes the user value when a role check passes but no user object
	 * exists.
	 */
	private String reqRoleName;
    /**
     * Becomes the logout URL when checkAccess refuses a request and loginUrlExplicit does not
     * apply.
     */
    private String loginUrl;
    /**
     * Preferred over loginUrl when a user object exists but was refused, for example one that
     * failed the role check.
     */
    private String loginUrlExplicit;
	
    /**
     * Cached link; getContainerLink fills it from the request attribute on first successful
     * lookup.
     */
    private transient IContainerLink containerLink;
    /**
     * Holds either a bean name or a Runnable; init chooses by type, and the later of the two
     * setters wins.
     */
    private transient Object target;
    /**
     * Non-null only between onRequestStart and onRequestEnd, which is what isRequestThread
     * reports.
     */
    private transient HttpServletRequest httpRequest;
    private transient HttpServletResponse httpResponse;
    private String appBeanName;
    /**
     * Set by close and reset by start, so start can tell whether init closed the application.
     */
    private transient boolean closeCalled;

	public void setBeanName(String name) {
		this.appBeanName = name;
	}
	public String getBeanName() {
		return appBeanName;
	}

	public void setAuthorizationRequired(AuthorizationType authorizationRequired) {
		this.authorizationRequired = authorizationRequired;
	}
	public AuthorizationType getAuthorizationRequired() {
		return authorizationRequired;
	}

	public void setUserSessionAttribute(String attrName) {
		this.userSessionAttribute = attrName;
	}
	public String getUserSessionAttribute() {
		return userSessionAttribute;
	}

	public void setReqRoleName(String paramValue) {
		this.reqRoleName = paramValue;
	}
	public String getReqRoleName() {
		return reqRoleName;
	}
	
    public void setLoginUrl(String url) {
		this.loginUrl = url;
	}
	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrlExplicit(String url) {
		this.loginUrlExplicit = url;
	}
	public String getLoginUrlExplicit() {
		return loginUrlExplicit;
	}

	public synchronized void setContainerLink(IContainerLink diContainer) {
		this.containerLink = diContainer;
	}
	
	/**
	 * Looks in order at this instance's field, the current request's attribute, then the field and
	 * request of the application that RI.getApplication() returns. A value found in a request
	 * attribute is cached in this instance's field; a value taken from the other application's
	 * field is returned without caching. With no link found it returns null when allowNull is
	 * true, else throws IllegalStateException.
	 */
	public IContainerLink getContainerLink(boolean allowNull) throws IllegalStateException {
		IContainerLink cl = this.containerLink;
		if (cl != null) return cl;
		cl = (IContainerLink) getRequest().getAttribute(IContainerLink.REQUEST_CONTAINER_LINK_ATTRIBUTE);
		if (cl != null) {
			this.containerLink = cl;
			return cl;
		}
		cl = RI.getApplication().containerLink;
		if (cl != null) return cl;
		cl = (IContainerLink) RI.getApplication().httpRequest
				.getAttribute(IContainerLink.REQUEST_CONTAINER_LINK_ATTRIBUTE);
		if (cl != null) {
			this.containerLink = cl;
			return cl;
		}
		if (allowNull) return null;
		throw new IllegalStateException("getContainerLink: containerLink required but null! "
				+ RI.getRequestDebugInfo(getRequest(), this));
	}
	
	public void setMainWindowBeanName(String beanByName) {
		this.target = beanByName;
	}
	public void setInitRunnable(Runnable runnableAsInitBody) {
		this.target = runnableAsInitBody;
	}

	public boolean isRequestThread() {
		return this.httpRequest != null;
	}
	
	public HttpServletRequest getRequest() {
		return this.httpRequest;
	}
	public HttpServletResponse getResponse() {
		return this.httpResponse;
	}
	
	public RhinodinApplication() {
		RI.setApplication(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void start(URL applicationUrl, Properties applicationProperties, ApplicationContext context) {
		RI.setApplication(this);
		// Clears the flag so a close from an earlier run does not trigger a second close here.
		closeCalled = false;
		super.start(applicationUrl, applicationProperties, context);
		// If init() closed the application during this start (checkAccess refusing access), close
		// it again once super.start has returned, so it does not stay running.
		if (closeCalled) { 
			super.close();
		}
	}

	@Override
	public void close() {
		// After the framework close, the user is cleared through the overriding setUser, which
		// also removes the session attribute, and each window is removed.
		super.close();
		this.closeCalled = true;
		setUser(null);
		for (Window window : RUtil.list(getWindows())) {
			removeWindow(window);
		}
	}

	/**
	 * A "$/" prefix is expanded with RI.getPath(); substring(1) keeps the slash, so "$/login"
	 * becomes RI.getPath() + "/login". Other values pass through unchanged.
	 */
	public String getLogoutURL() {
		String u = super.getLogoutURL();
		return u != null && u.startsWith("$/") 
			? RI.getPath() + u.substring(1)
			: u;
	}

	/* (non-Javadoc)
	 * @see com.vaadin.Application#init()
	 */
	@Override
	final public void init() {
		log.trace("init: enter {}", this);

		// Properties are read only when no container link is found; otherwise the fields keep the
		// values given through the setters.
		if (getContainerLink(true) == null) {
			// special check when we don't use DIContainerFilter
			populateApplicationSettings();
		}
		
		// True means access was refused and the application has already been closed, so no main
		// window is built.
		if (checkAccess()) return;
		
		Object t = target;

		// A bean name needs a container link; getContainerLink(false) throws IllegalStateException
		// when there is none.
		if (t instanceof CharSequence) {
			setMainWindow(getContainerLink(false).getBean(t.toString()));
        } else if (t instanceof Runnable) {
        	((Runnable)t).run();
        }
        
        // else: path was specified via getMainWindow override!
        
		initInternal();
        initApp();
        log.trace("init: app ready!");
    }

	/**
	 * The session attribute wins; the request attribute of the same name is only a fallback.
	 */
	protected Object getSessionAttrUser(HttpSession session) {
        String attr = getUserSessionAttribute() != null ? getUserSessionAttribute() : CLIENT_ID;
        Object user = session.getAttribute(attr);
        return user != null ? user : getRequest().getAttribute(attr);
	}
	
	/**
	 * A session or request attribute user wins over the container's principal.
	 */
	protected Object getPrincipalOrSessionAttrUser(HttpSession session) {
        Object user = getSessionAttrUser(session);
        if (user != null) return user;
        return getRequest().getUserPrincipal();
	}
	
	/**
	 * Calls a public isUserInRole(String) on the user object reflectively with reqRoleName. It
	 * returns the same object only when that call yields Boolean.TRUE, and null for null input, a
	 * missing method, a thrown exception or any other result.
	 */
	protected Object isUserInRole(Object userWithMethod) {
		if (userWithMethod == null) return null;
		Method m;
		try {
			m = userWithMethod.getClass().getMethod("isUserInRole", String.class);
		} catch (NoSuchMethodException e) {
			log.warn("isUserInRole: user class {} doesn't contain isUserInRole method", userWithMethod, e);
			return null;
		}
		try {
			if (! Boolean.TRUE.equals(m.invoke(userWithMethod, getReqRoleName()))) return null;
		} catch (Exception e) {
			log.warn("isUserInRole: user class {}#isUserInRole method call failed", userWithMethod, e);
			return null;
		}
		return userWithMethod;
	}
	
	public HttpSession getHttpSession() {
        // The cast assumes the application runs under a servlet WebApplicationContext.
        return ((WebApplicationContext)getContext()).getHttpSession();
	}
	
    /**
     * Returns false to let init continue and true when access was refused and the application
     * closed. A user already set on the application is accepted without further checks.
     */
    protected boolean checkAccess() {
		if (getAuthorizationRequired() == AuthorizationType.NONE 
				|| getAuthorizationRequired() == null) return false;
        
        Object user = getUser();
    	if (user != null) {
			log.info("checkAccess: user already exists in VApp(?!): {} @ {}", user,
					RI.getRequestDebugInfo(null, this));
			return false;
        }

		HttpSession session = getHttpSession();
    	
        switch (getAuthorizationRequired()) {
        case PRINCIPAL:
        	user = getRequest().getUserPrincipal(); // can be null
        	break;
        case SESSION_ATTR:
        	user = getSessionAttrUser(session); // can be null
        	break;
        case PRINCIPAL_OR_SESSION_ATTR:
            user = getPrincipalOrSessionAttrUser(session); // can be null
        	break;
        // The container's role check decides access; the user becomes the principal or session
        // user, or the role name string when neither exists.
        case ROLE:
        	if (getRequest().isUserInRole(getReqRoleName())) {
                user = getPrincipalOrSessionAttrUser(session);
                if (user == null) user = getReqRoleName(); 
        	} // else user stays null!
        	break;
        case SESSION_ATTR_ROLE:
            user = isUserInRole(getPrincipalOrSessionAttrUser(session)); // can be null
            break;
        // The user object's own role check is tried first; if it fails, the container's role check
        // can still allow access, with the user object, or the role name when there is none, as
        // the user.
        case ROLE_OR_SESSION_ATTR_ROLE:
        	Object u = getPrincipalOrSessionAttrUser(session);
            user = isUserInRole(u);
            if (user == null && getRequest().isUserInRole(getReqRoleName())) {
                user = u; //  allow null
                if (user == null) user = getReqRoleName();
            }
            break;
        default:
        	log.error("checkAccess: unknown authorizationRequired value {}", getAuthorizationRequired());
        }

        if (user != null) {
        	// Calls the framework setUser directly, bypassing this class's override, so the user
        	// is not written back into the session attribute.
        	super.setUser(user);
			log.info("checkAccess: setUser {} @ {}", user,
					RI.getRequestDebugInfo(null, this));
        	return false;
        }
        
        // A user object that exists but was refused gets the explicit login URL; otherwise
        // loginUrl is used, and with neither set the logout URL stays as it was.
        if (getPrincipalOrSessionAttrUser(session) != null 
        		&& getLoginUrlExplicit() != null) {
        	setLogoutURL(getLoginUrlExplicit());
        } else if (getLoginUrl() != null) {
        	setLogoutURL(getLoginUrl());
        }
				// send to login
				log.info("checkAccess: send unknown user to {} @ {}", getLogoutURL(),
						RI.getRequestDebugInfo(null, this));
				// Stores the application URL path in the session under REFERRER before closing.
				session.setAttribute(REFERRER, getURL().getPath());
				close();
				return true;
    }

    protected void initInternal() {
		// callback for finish logic specific for subclasses
	}
	protected void initApp() {
		// callback for finish logic
	}

	/* (non-Javadoc)
	 * @see com.vaadin.Application#setUser(java.lang.Object)
	 */
	public void setUser(Object user) {
		// When userSessionAttribute is non-empty, the user is mirrored into the session under that
		// name, or removed when null.
		super.setUser(user);
        if (RUtil.hasLength(getUserSessionAttribute())) {
        	HttpSession session = getHttpSession();
        	try {
	        	if (user != null) {
	        		session.setAttribute(getUserSessionAttribute(), user);
	    			log.debug("setUser: bind user {} to HttpSession {}",
	    					user, session);
	        	} else {
	        		session.removeAttribute(getUserSessionAttribute());
	    			log.debug("setUser: remove user from HttpSession {}",
	    					session);
	        	}
        	} catch (IllegalStateException ignore) {
        		// seems OK: looks like close() is called
        	}
        }
	}
	
	/**
	 * To be called on beginning of every servlet request.
	 * 
	 * @param request
	 * @see #onRequestEnd(HttpServletRequest, HttpServletResponse)
	 */
	public void onRequestStart(HttpServletRequest request,
			HttpServletResponse response) {
		// The fields are set first because the dispatched listeners read them through getRequest
		// and getResponse.
		this.httpRequest = request;
		this.httpResponse = response;
		RI.setApplication(this);
		dispatchRequestStart(getContainerLink(true));
		dispatchRequestStart(getMainWindow());
	}

	protected void dispatchRequestStart(final Object to) {
		// IApplicationRequestListener takes precedence over HttpServletRequestListener; null or
		// any other object is ignored.
		if (to instanceof IApplicationRequestListener) {
			((IApplicationRequestListener)to).onRequestStart(this, getRequest(), getResponse());
		} else if (to instanceof HttpServletRequestListener) {
			((HttpServletRequestListener)to).onRequestStart(getRequest(), getResponse());
		}
	}

	protected void dispatchRequestEnd(final Object to) {
		if (to instanceof IApplicationRequestListener) {
			((IApplicationRequestListener)to).onRequestEnd(this, getRequest(), getResponse());
		} else if (to instanceof HttpServletRequestListener) {
			((HttpServletRequestListener)to).onRequestEnd(getRequest(), getResponse());
		}
	}

	/**
	 * To be called on end of every servlet request.
	 * 
	 * @param request
	 * @see #onRequestStart(HttpServletRequest, HttpServletResponse)
	 */
	public void onRequestEnd(HttpServletRequest request, HttpServletResponse response) {
		// Runs in reverse order of onRequestStart, and the request fields are cleared only
		// afterwards, so listeners still see the request.
		dispatchRequestEnd(getMainWindow());
		dispatchRequestEnd(getContainerLink(true));
		RI.resetApplication();
		this.httpRequest = null;
		this.httpResponse = null;
	}
	
	protected void populateApplicationSettings() {
		StringBuilder sb = new StringBuilder(255)
			.append("populateApplicationSettings: ")
			.append(RI.getRequestDebugInfo(getRequest(), this));

		// Each property is applied only when present; all values are trimmed,
		// authorizationRequired inside parse, while the log shows the raw values.
		String s = getProperty("authorizationRequired");
		if (s != null) {
			setAuthorizationRequired(AuthorizationType.parse(s));
			sb.append(", authorizationRequired=").append(s);
		}
		s = getProperty("loginUrl");
		if (s != null) {
			setLoginUrl(s.trim());
			sb.append(", loginUrl=").append(s);
		}
		s = getProperty("logoutURL");
		if (s != null) {
			setLogoutURL(s.trim());
			sb.append(", logoutURL=").append(s);
		}
		s = getProperty("vaadinTheme");
		if (s != null) {
			setTheme(s.trim());
			sb.append(", vaadinTheme=").append(s);
		}
		s = getProperty("userSessionAttribute");
		if (s != null) {
			setUserSessionAttribute(s.trim());
			sb.append(", userSessionAttribute=").append(s);
		}
		s = getProperty("reqRoleName");
		if (s != null) {
			setReqRoleName(s.trim());
			sb.append(", reqRoleName=").append(s);
		}
		
		log.debug("{}", sb);
	}
	
	@SuppressWarnings("unchecked")
	public void setAddWindow(Iterable<Window> windows) {
		for (Window w : windows) {
			addWindow(w);
		}
	}
	@SuppressWarnings("unchecked")
	public void setAddResource(Iterable<ApplicationResource> resources) {
		for (ApplicationResource res : resources) {
			addResource(res);
		}
	}
	@SuppressWarnings("unchecked")
	public void setAddListener(UserChangeListener listener) {
		addListener(listener);
	}
	@SuppressWarnings("unchecked")
	public void setAddListener(WindowAttachListener listener) {
		addListener(listener);
	}
	@SuppressWarnings("unchecked")
	public void setAddListener(WindowDetachListener listener) {
		addListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.vaadin.Application#terminalError(com.vaadin.terminal.Terminal.ErrorEvent)
	 */
	@Override
	public void terminalError(Terminal.ErrorEvent event) {
        super.terminalError(event);
        log.warn("terminalError: {}, m={}", new Object[] {getUser(), getMainWindow(), 
        		event.getThrowable()});

        // The stack trace is shown only when the productionMode property is not accepted by
        // RUtil.isTrueStr.
        if (getMainWindow() != null
        		&& !RUtil.isTrueStr(getProperty("productionMode"))) {
        		// if the main window is not available,
        		// there is no use showing this message
                String thStr = RUtil.throwableToStr(event.getThrowable())
                		.replace('\t', '\u00a0')
                		.replaceAll("[\\n\\r]+", "<br/>");
                Window.Notification n = new Window.Notification("An unchecked exception occurred!", 
                		"<br/><pre>" + thStr + "</pre>", Window.Notification.TYPE_ERROR_MESSAGE);
                // The error stays on screen for 21 seconds.
                n.setDelayMsec(21000);
                n.setPosition(Window.Notification.POSITION_BOTTOM_RIGHT);
                getMainWindow().showNotification(n);
        }
	}

	public <T> T getBeanSmart(final String beanName, final T oldValue) throws IllegalArgumentException {
		// A non-null old value is returned unchanged, so the container is consulted only on first
		// use.
		if (oldValue != null) return oldValue;
		return getContainerLink(false).getBean(beanName);
	}
	
	public <T> T getBean(final String beanName) throws IllegalArgumentException {
		return getContainerLink(false).getBean(beanName);
	}
	
	public <T> T getBean(final Class<T> beanOfClass) throws IllegalArgumentException {
		return getContainerLink(false).getBean(beanOfClass);
	}
	
	public <T> T getBean(final String beanName, final Class<T> clazz) 
	throws IllegalArgumentException {
		return getContainerLink(false).getBean(beanName, clazz);
	}
	
	public void autowireBean(final Object existingBean) throws IllegalArgumentException {
		getContainerLink(false).autowireBean(existingBean);
	}
	
	public <T> T configureBean(final T existingBean, final String beanName) throws IllegalArgumentException {
		return getContainerLink(false).configureBean(existingBean, beanName);
	}

	public Object getDIContainer() {
		return getContainerLink(false).getDIContainer();
	}
	
    //
    // Help related
    
    static private final int HELP_WINDOW_DEF_WIDTH_PX = 300;
    
	/**
	 * Opens a scrollable sub-window over the main window that renders the named CustomLayout
	 * template at the top of the screen; Escape closes it.
	 */
	public Window showHelp(String relativePathToTemplate) {
		Window w = new Window("Help topic: " + relativePathToTemplate);
		w.setWidth(HELP_WINDOW_DEF_WIDTH_PX + "px");
		w.setHeight("100%");
		((AbstractLayout)w.getContent()).setMargin(true);
		CustomLayout cl = new CustomLayout(relativePathToTemplate);
		w.addComponent(cl);
		cl.setSizeUndefined();
	    w.setData(cl); // preserve link until destroy
		w.setScrollable(true);
		w.setPositionY(0);
		// Docks the help window at the right edge: a 1200 px main window gives x = 900. A width
		// that is undefined or not in pixels leaves x unset.
		if (getMainWindow().getWidth() > 0 && getMainWindow().getWidthUnits() == Sizeable.UNITS_PIXELS) {
			w.setPositionX((int) getMainWindow().getWidth() - HELP_WINDOW_DEF_WIDTH_PX);
		}
		w.setCloseShortcut(KeyCode.ESCAPE, null);
		getMainWindow().addWindow(w);
		
		return w;
	}

	@Override
	public String toString() {
		// Combines class name, identity hash, bean name, current user and main window for log
		// messages.
		return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode())
				+ ':' + this.getBeanName() + '_' + getUser() + ".w=" + getMainWindow();
	}
}
