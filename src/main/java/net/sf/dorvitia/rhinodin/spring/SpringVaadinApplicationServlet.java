package net.sf.dorvitia.rhinodin.spring;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.AbstractApplicationServlet;
import com.vaadin.terminal.gwt.server.AbstractApplicationServletGetApplicationUrlPublisher;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

import net.sf.dorvitia.rhinodin.RI;
import net.sf.dorvitia.rhinodin.RhinodinApplication;
import net.sf.dorvitia.util.IApplicationRequestListener;
import net.sf.dorvitia.util.IContainerLink;
import net.sf.dorvitia.util.RUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NamedBean;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.Lifecycle;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ServletConfigAware;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Use this Vaadin application servlet to enable Spring Managed beans !
 * 
 * You can configure with the following init-params (or application properties)
 * 
 * applicationBean - (default Servlet name) - the application bean name
 * 
 * application - (default 'Application.class') 
 *        - the (super) class to find the application bean (if applicationBean is not found)
 * 
 * servletContextConfigLocation - (no default) - config location of a servlet own WebApplicationContext;
 *      if empty, 'disable' or 'null' the root WebApplicationContext is used
 *      
 * createServletWebRequest - If true the RequestAttributes instantiated during a Request 
 *      will be ServletWebRequest instead of ServletRequestAttributes
 *      (default false) 
 * 
 * contextAttribute - (no default) - 
 * 
 * contextClass - (default 'XmlWebApplicationContext.class') - 
 * 
 * ---------------------------------------------------------------------------------------
 * 
 * contextAttribute can only be used via servlet init-params.
 * if contextAttribute is set, this servlet will NOT create its own context, instead 
 * it will retrieve the WebApplicationContext from a ServletContext attribute.
 * 
 * contextClass should rarely be used.
 * 
 * sessionPassivationSupport - (default WIRE)
 */
public class SpringVaadinApplicationServlet extends AbstractApplicationServlet 
	implements IContainerLink, IApplicationRequestListener {
	private static final Logger log = LoggerFactory.getLogger(SpringVaadinApplicationServlet.class);

	/**
	 * DEFAULT_CONTEXT_CLASS used by the WebApplicationContext if none is specified.
	 */
	public static final Class<? extends ConfigurableWebApplicationContext> DEFAULT_CONTEXT_CLASS =
			XmlWebApplicationContext.class;
	
	private String contextAttribute;
	private Class<? extends ConfigurableWebApplicationContext> contextClass = DEFAULT_CONTEXT_CLASS;
	private String servletContextConfigLocation;
	private boolean createServletWebRequest;
	private String applicationBean;	
	private Class<? extends Application> applicationClass = Application.class;	  
	private transient WebApplicationContext webApplicationContext;
	private boolean createdWac;
	
	public static enum SessionPassivationSupport {
		/**
		 * Disabled
		 */
		DISABLED,
		/**
		 * On Session passivation - ALL attributes will be removed, and on activation the remaining session
		 * will be INVALIDATED.
		 */
		INVALIDATE,
		/**
		 * On Session activation - spring managed HTTP session-scoped beans, the Vaadin applications, their windows
		 * and components are configured or autowired again from their respective contexts.
		 */
		WIRE
	}
	
	private SessionPassivationSupport sessionPassivationSupport = SessionPassivationSupport.WIRE;
	private String httpSessionMonitorSessionAttrName;
	
	/**
	 * ServletConfig for code that runs outside a servlet call, such as session activation. It has
	 * no init parameters.
	 */
	public static class AdhocServletConfig implements ServletConfig {
		private final ServletContext sc;
		private final String servletName;
		AdhocServletConfig(ServletContext p_sc, String p_servletName) {
			sc = p_sc;servletName =p_servletName;
		}
		public String getServletName() {return servletName;}
		public ServletContext getServletContext() {return sc;}
		public String getInitParameter(String s) {return null;}
		public Enumeration<?> getInitParameterNames() {return RUtil.EmptyEnumeration.EMPTY_ENUMERATION;}
	}
	
	public static abstract class HttpSessionMonitor implements Serializable, HttpSessionActivationListener {
		transient boolean active = true; // transient: false after deserialization
		public void sessionWillPassivate(HttpSessionEvent se) {
			log.debug("sessionWillPassivate: {} @ {}", this, se.getSession());
		}
	}
	/**
	 * On passivation every other attribute is removed; this monitor stays, so that on activation
	 * (or on the first request after it) the session is invalidated.
	 */
	public static class HttpSessionInvalidateMonitor extends HttpSessionMonitor {
		@Override
		public void sessionWillPassivate(HttpSessionEvent se) {
			HttpSession session = se.getSession();
			log.debug("sessionWillPassivate: {} @ {}", this, session);
			for (Object aname : RUtil.list(session.getAttributeNames())) {
				if (session.getAttribute(aname.toString()) != this) {
					session.removeAttribute(aname.toString());
				}
			}
		}
		@Override
		public void sessionDidActivate(HttpSessionEvent se) {
			final HttpSession session = se.getSession();
			log.debug("sessionDidActivate: {} @ {}", this, session);
			session.invalidate();
		}
	}
	/**
	 * Holds only names, not the servlet or the context, so it can be serialized with the session.
	 * The context is looked up again after activation.
	 */
	public static class HttpSessionWireMonitor extends HttpSessionMonitor {
		private final String servletName;
		private final String containerLinkServletCtxAttrName;
		public HttpSessionWireMonitor(String name, String containerLinkServletContextAttributeName) {
			servletName = name; containerLinkServletCtxAttrName = containerLinkServletContextAttributeName;
		}
		public String toString() {return "HttpSessionMonitor{" + servletName + ": "+containerLinkServletCtxAttrName+'}';}
		@Override
		public void sessionDidActivate(HttpSessionEvent se) {
			final HttpSession session = se.getSession();
			try {
				log.debug("sessionDidActivate: {} @ {}", this, session);
				final ServletContext servletContext = session.getServletContext();
				IContainerLink cl = (IContainerLink) servletContext.getAttribute(containerLinkServletCtxAttrName);
				if (cl == null) {
					// Used when the servlet context holds no container link under the expected
					// name. The request attribute set in service() can then supply it if
					// activation happens during a request.
					HttpServletRequest tmpReq = getRequest();
					if (tmpReq != null) {
						cl = (IContainerLink) tmpReq.getAttribute(REQUEST_CONTAINER_LINK_ATTRIBUTE);
					}
				}
				WebApplicationContext webAppCtx;
				webAppCtx = (cl!=null? ((WebApplicationContext)cl.getDIContainer()):null);
				if (webAppCtx==null) {
					// Without a container link, or if the link has no context, the root
					// WebApplicationContext is used.
					webAppCtx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
				}
				if (webAppCtx == null) {
					log.warn("sessionDidActivate: Spring WebApplicationContext not found for {} : {}",
							this, session);
					return;
				}
				AdhocServletConfig adhocscfg = new AdhocServletConfig(servletContext, servletName);
				Enumeration<String> names = session.getAttributeNames();
				while (names.hasMoreElements()) {
					String name = names.nextElement();
					// Only session attributes whose name matches a bean in the context are
					// configured again. Attributes under other names are left untouched.
					if (webAppCtx.containsBean(name)) {
						Object bean = session.getAttribute(name);
						bean = configureBean(webAppCtx, cl, bean, name, adhocscfg);
						session.setAttribute(name, bean);
						log.trace("sessionDidActivate: session scope bean '{}' configured. {}",
								name, this);
					}
				}
				// Vaadin WebApplicationContext
				com.vaadin.terminal.gwt.server.WebApplicationContext vwac = (com.vaadin.terminal.gwt.server.WebApplicationContext)session.getAttribute(RI.WEB_APPLICATION_CONTEXT_REQUEST_ATTRIBUTE);
				// The attribute is read only to learn whether a Vaadin context is stored in the
				// session. The instance actually rewired is the one returned by
				// getApplicationContext(session).
				if (vwac != null) {
					vwac = com.vaadin.terminal.gwt.server.WebApplicationContext.getApplicationContext(session);
					// Holds the Vaadin context's lock while its applications and windows are
					// replaced, so that a request using the same context cannot observe a
					// half-rewired state.
					synchronized (vwac) {
						for (Application sessionApp : RUtil.list(vwac.getApplications())) {
							final String beanName = getBeanName(sessionApp);
							final Application last;
							// A bean name exists only for CLAware or NamedBean applications.
							// configureBean may return a different instance, so that instance must
							// be swapped into the Vaadin context. Unnamed applications are
							// autowired in place and stay the same object.
							if (beanName != null) {
								Application newApp = (Application) configureBean(webAppCtx, cl, sessionApp, beanName, adhocscfg);
								AbstractApplicationServletGetApplicationUrlPublisher.replaceApplication(vwac, sessionApp, newApp);
								log.debug("sessionDidActivate: application '{}' configured. {}", sessionApp, this);
								last = newApp;
							}
							else {
								autowireBean(webAppCtx, cl, sessionApp, adhocscfg);
								log.debug("sessionDidActivate: application '{}' autowired. {}", sessionApp, this);
								last = sessionApp;
							}
							// The application's own activation callback runs after its
							// dependencies were injected again, so it can use them.
							if (last instanceof HttpSessionActivationListener) {
								((HttpSessionActivationListener) last).sessionDidActivate(se);
							}
							// now deal with all the windows
							for (Window w : RUtil.list(last.getWindows())) {
								// A rewired window may be a new instance. The main window is
								// replaced through setMainWindow. Any other window is removed and
								// then the new one is added.
								Window w2 = wireComponent(webAppCtx, cl, w, adhocscfg, se);
								if (w != w2) {
									if (last.getMainWindow() == w) {
										last.removeWindow(w);
										last.setMainWindow(w2);
									}
									else {
										last.removeWindow(w);
										last.addWindow(w2);
									}
								}
								// all the sub components
								for (Component c : RUtil.list(w2.getComponentIterator())) {
									// Only direct components of the window are rewired. Nested
									// components inside them are not visited.
									Component c2 = wireComponent(webAppCtx, cl, c, adhocscfg, se);
									if (c != c2) {
										w2.replaceComponent(c, c2);
									}
								}
								// the child windows (one level only)
								for (Window cw : RUtil.list(w2.getChildWindows())) {
									// Only one level of child windows is handled. Child windows of
									// child windows are left as they are.
									Window cw2 = wireComponent(webAppCtx, cl, cw, adhocscfg, se);
									if (cw != cw2) {
										w2.removeWindow(cw);
										w2.addWindow(cw2);
									}
									// all the sub components of the child window.
									for (Component c : RUtil.list(cw2.getComponentIterator())) {
										Component c2 = wireComponent(webAppCtx, cl, c, adhocscfg, se);
										if (c != c2) {
											cw2.replaceComponent(c, c2);
										}
									}
								}
							}
						}
					}					
					// Stores the context back under the name it was read from, after its
					// applications were replaced.
					session.setAttribute(RI.WEB_APPLICATION_CONTEXT_REQUEST_ATTRIBUTE, vwac);
				}
				active = true;
			}
			catch (Throwable e) {
				// Any failure leaves the monitor inactive and invalidates the session, so no
				// half-wired beans are kept.
				active = false;
				log.warn("sessionDidActivate: initialization failed {} : {}",
						new Object[] {this, session, e});
				session.invalidate();
			}
		}
		
		<T extends Component> T wireComponent(WebApplicationContext wac, IContainerLink cl, T existingComponentBean, ServletConfig scfg, HttpSessionEvent se) throws IllegalArgumentException {
			// The returned component is the one to keep. It differs from the argument only when
			// the component has a bean name and configureBean returned another instance.
			final String beanName = getBeanName(existingComponentBean);
			T nc;
			T last;
			if (beanName != null) {
				nc = RUtil.cast(configureBean(wac, cl, existingComponentBean, beanName, scfg));
				log.debug("sessionDidActivate: '{}' configured. {}", existingComponentBean, this);
				last = nc;
			}
			else {
				autowireBean(wac, cl, existingComponentBean, scfg);
				log.debug("sessionDidActivate: application '{}' autowired. {}", existingComponentBean, this);
				last = existingComponentBean;
			}
			if (last instanceof HttpSessionActivationListener) {
				((HttpSessionActivationListener) last).sessionDidActivate(se);
			}
			return last;
		}
	}
	
	/**
	 * CLAware takes precedence over NamedBean. Null means the object is only autowired, not
	 * configured by name.
	 */
	public static String getBeanName(Object bean) {
		if (bean instanceof CLAware) {
			return ((CLAware) bean).getBeanName();
		}
		if (bean instanceof NamedBean) {
			return ((NamedBean) bean).getBeanName();
		}
		return null;		
	}
	
	/**
	 * Simply empty constructor
	 */
	public SpringVaadinApplicationServlet() {
		super();
	}

	/**
	 * Invoked by the servlet container when the servlet (aka Vaadin Application container)
	 * is instantiated. 
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		final String servletName = servletConfig.getServletName();
		String tmp;
		// An empty value after RUtil.strim falls back to the servlet name.
		applicationBean = (tmp = RUtil.strim(servletConfig.getInitParameter("applicationBean"))).length()==0? servletName: tmp; 
		// Unlike the other settings, this one is read through getApplicationProperty. An
		// unsuitable class is rejected later, when the own context is created.
		tmp = RUtil.strim(getApplicationProperty("contextClass"));
		if (tmp.length()!=0) { 
			try {
				contextClass = RUtil.cast(getClassLoader().loadClass(tmp));
			} 
			catch (ClassNotFoundException e) {
				tmp ="init: Failed to load contextClass: "+tmp+" @ "+servletName;
				log.warn(tmp, e); throw new ServletException(tmp, e); 
			}
		}
		servletContextConfigLocation = RUtil.strim(servletConfig.getInitParameter("servletContextConfigLocation"));
		createServletWebRequest = RUtil.isTrueStr(servletConfig.getInitParameter("createServletWebRequest"));
		// Not trimmed. Any non-null value, even an empty one, triggers the attribute lookup.
		contextAttribute = servletConfig.getInitParameter("contextAttribute");		
		if ((tmp = RUtil.strim(servletConfig.getInitParameter("application"))).length()!=0) {
			try {
				applicationClass = RUtil.cast(getClassLoader().loadClass(tmp));
			} 
			catch (ClassNotFoundException e) { 
				tmp ="init: Failed to load application class: "+tmp+" @ "+servletName;
				log.warn(tmp, e); throw new ServletException(tmp, e); 
			}
		}
		String sps = RUtil.strim(servletConfig.getInitParameter("sessionPassivationSupport")).toUpperCase(Locale.ENGLISH);
		// Values of up to two characters and unknown names are ignored, so the default WIRE
		// remains. The ENGLISH locale keeps upper-casing independent of the server locale.
		try { if (sps.length()>2) sessionPassivationSupport = SessionPassivationSupport.valueOf(sps); } catch (IllegalArgumentException ignore) {}
		
		tmp = "init: "+getClass().getName()+": servletName="+servletName+", applicationBean="+applicationBean+", contextClass="
				+contextClass.getName()+", servletContextConfigLocation="+servletContextConfigLocation+", contextAttribute="
				+contextAttribute+", application="+tmp+", sessionPassivationSupport="+sessionPassivationSupport;
		servletConfig.getServletContext().log(tmp);
		log.info(tmp);
		this.webApplicationContext = initWebApplicationContext();
		// One attribute name per servlet, so several servlets sharing a session each keep their
		// own monitor.
		httpSessionMonitorSessionAttrName = "RhinodinHttpSessionMonitor."+getServletName();
	}
	public final WebApplicationContext getWebApplicationContext() {
		return webApplicationContext;
	}
	/**
	 * If spring context supports refresh then we expose it via this rhinodin servlet.
	 */
	public void refresh()  {
		WebApplicationContext wac = getWebApplicationContext();
		if (!(wac instanceof ConfigurableApplicationContext)) {
			throw new IllegalStateException("WebApplicationContext does not support refresh: "+wac);
		}
		((ConfigurableApplicationContext) wac).refresh();
	}
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// Lets session activation during this request find the container link through the request.
    	request.setAttribute(REQUEST_CONTAINER_LINK_ATTRIBUTE, this);
    	super.service(request, response);
    }	
	/**
	 * Spring request attributes are bound even when there is no session, so onRequestEnd must
	 * always follow.
	 */
	public void onRequestStart(Application app, HttpServletRequest request, HttpServletResponse response) {
		startSpringSessionSupport(request, response);
		HttpSession session = request.getSession(false);
		if (session==null) {
			log.warn("onRequestStart: session==null in VaadinApplication: {} @ {}", RI.getRequestDebugInfo(request, app), this);
			return;
		}
		HttpSessionMonitor m = RUtil.cast(session.getAttribute(httpSessionMonitorSessionAttrName));
		// The monitor is installed on the first request that has a session. DISABLED installs
		// none.
		if (m == null) {
			if (sessionPassivationSupport == SessionPassivationSupport.WIRE) {
				session.setAttribute(httpSessionMonitorSessionAttrName, 
						new HttpSessionWireMonitor(getServletName(), getContainerLinkContextAttributeName()));
			}
			else if (sessionPassivationSupport == SessionPassivationSupport.INVALIDATE) {
				session.setAttribute(httpSessionMonitorSessionAttrName, 
						new HttpSessionInvalidateMonitor());
			}
		}
		else if (!m.active) {
			// The monitor's active flag is transient, so it reads false after the session was
			// deserialized. If the container restored the session without calling
			// sessionDidActivate, the first request that arrives runs it here instead. With
			// INVALIDATE, that call ends the session.
			m.sessionDidActivate(new HttpSessionEvent(session));
		}
	}
	
    protected void startSpringSessionSupport(HttpServletRequest request, HttpServletResponse response) {
    	// The holders are bound as non-inheritable, so threads started during the request do not
    	// see them.
    	final RequestAttributes attributes = createServletWebRequest ? new ServletWebRequest(request, response) :
    		new ServletRequestAttributes(request); 
    	LocaleContextHolder.setLocale(request.getLocale(), false);
    	RequestContextHolder.setRequestAttributes(attributes, false);
    }
	
	public void onRequestEnd(Application app, HttpServletRequest request,
			HttpServletResponse response) {
		stopSpringSessionSupport(app, request);
	}
	private void stopSpringSessionSupport(Object app, HttpServletRequest request) {
		ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		// The holders are cleared before requestCompleted runs. requestCompleted then finishes
		// request-scoped beans for this request.
		RequestContextHolder.resetRequestAttributes();
		LocaleContextHolder.resetLocaleContext();
		if (attributes == null) {
			log.error("onRequestEnd: attributes == null! {} -> {}", request, app);
			return;
		}
		// final call for this request
		attributes.requestCompleted();
	}

	/**
	 * Injects into Rhinodin aware beans (and Vaadin Components) the CL(ContainerLink) of the application, 
	 * creating a "backdoor" to the application container -> to get other rhinodin services they might need.
	 * ServletConfigAware objects get the servlet config.
	 * 
	 * @param o bean or component
	 * @param beanName (optional) -- passed as null if it is not known
	 * @param cl the container link
	 * @param scfg the servlet config
	 */
	static void injectBeanNameAndContainerLink(Object o, String beanName, IContainerLink cl, ServletConfig scfg) {
		if (o instanceof CLAware) {
			CLAware cla = (CLAware)o;
			cla.setContainerLink(cl);
			if (beanName != null) {
				cla.setBeanName(beanName);
			}
		}
		if (o instanceof ServletConfigAware) {
			((ServletConfigAware)o).setServletConfig(scfg);
		}
	}
	
	protected Application getNewApplication(HttpServletRequest request)
			throws ServletException {
		if (log.isTraceEnabled()) {
			log.trace("getNewApplication: enter {}", RI.getRequestDebugInfo(request, null));
		}
		// Request attributes are bound with a null response so that scoped beans resolve while the
		// application bean is created. The finally block always unbinds them.
		startSpringSessionSupport(request, null);
		Application app = null;
		try {
			try {
				// Lookup by name comes first. On failure, exactly one bean of applicationClass
				// must exist. Zero or several matches raise a ServletException.
				app = getWebApplicationContext().getBean(applicationBean, Application.class);
				injectBeanNameAndContainerLink(app, applicationBean, this, this.getServletConfig());
			}
			catch (BeansException ignore) {
				try {
					Map beans = BeanFactoryUtils.beansOfTypeIncludingAncestors(getWebApplicationContext(), applicationClass, true, false);
					if (beans.size() != 1) {
						log.error("getNewApplication: failed. Couldn't find ONE Application.class bean in {}", getWebApplicationContext());
						throw new ServletException("getNewApplication failed. Couldn't find ONE Application.class bean in "
								+getWebApplicationContext());
					}
					Map.Entry nb = (Map.Entry)beans.entrySet().iterator().next();
					app = (Application) nb.getValue();
					injectBeanNameAndContainerLink(app, nb.getKey().toString(), this, this.getServletConfig());
				}
				catch (BeansException e) {
					log.error("getNewApplication: failed. Couldn't find "+applicationBean+" in "+getWebApplicationContext()+" with "+e.toString(), e);
					throw new ServletException("getNewApplication failed. Couldn't find "+applicationBean+" in "+getWebApplicationContext(), e);
				}
			}
			if (app != null) {
				// Narrows the type used by later fallback lookups and by getApplicationClass to
				// the class of the last application created.
				this.applicationClass = RUtil.cast(app.getClass());
			}
			if (log.isTraceEnabled()) {
				log.trace("getNewApplication: go bind {}", RI.getRequestDebugInfo(request, app));
			}
			return app;
		}
		finally {
			stopSpringSessionSupport(app, request);
		}
	}

	protected Class<? extends Application> getApplicationClass() {
		return applicationClass;
	}
	
	/**
	 * Lookup order is the contextAttribute context first, then this servlet's own context with the
	 * root as parent, then the root itself. The result may be null when no root context exists.
	 * Only a context created here is started.
	 */
	protected WebApplicationContext initWebApplicationContext() {
		WebApplicationContext wac = findWebApplicationContext();
		if (wac == null) {
			// No context instance is defined for this servlet -> create a local one
			WebApplicationContext root = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
			wac = createWebApplicationContext(root);
			if (wac == null) {
				wac = root; // the root context from loader listener
			}
			else {
				if (wac instanceof Lifecycle) {
					log.debug("initWebApplicationContext: WebApplicationContext supports Lifecycle, let's START {}", wac);
					((Lifecycle)wac).start();
				}
			}
		}
		// Publish this servlet (the container link) as a servlet context attribute.
		getServletContext().setAttribute(getContainerLinkContextAttributeName(), this);
		// The container link is published whichever context was chosen, so session monitors can
		// find this servlet by name.
		log.debug("initWebApplicationContext: ContainerLink==this servlet published as ServletContext attr '{}' @ {}",
				getContainerLinkContextAttributeName(), this);
		return wac; 
	}
	
	protected WebApplicationContext findWebApplicationContext() {
		String attrName = this.contextAttribute;
		// No attribute name means no lookup. A name that is set but holds no context is a startup
		// error.
		if (attrName == null) return null;
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(getServletContext(), attrName);
		if (wac == null) {
			throw new IllegalStateException("No WebApplicationContext found in " + this.contextAttribute + ": initializer not registered?");
		}
		return wac;
	}
	/**
	 * Create a ConfigurableWebApplicationContext based on the configuration of this servlet
	 * and refresh it.
	 * @param parent the parent WebApplicationContext found
	 * @return the WebApplicationContext for this servlet -- or null if no servletContextConfigLocation is set
	 * @throws ApplicationContextException if contextClass is not a ConfigurableWebApplicationContext
	 */
	protected WebApplicationContext createWebApplicationContext(WebApplicationContext parent) throws BeansException {
		// An empty value, or "disable" or "null" in any case, means no servlet-owned context.
		if (servletContextConfigLocation.length()==0 || "disable".equalsIgnoreCase(servletContextConfigLocation) ||
				"null".equalsIgnoreCase(servletContextConfigLocation)) {
			return null;
		}
		log.debug("createWebApplicationContext: Servlet with name '{}' will try to create custom WebApplicationContext context of class '{}'" +
				", using parent context [{}]", new Object[] {getServletName(), contextClass.getName(), parent});
		if (!ConfigurableWebApplicationContext.class.isAssignableFrom(contextClass)) {
			throw new ApplicationContextException(
					"Fatal initialization error in servlet with name '" + getServletName() +
					"': custom WebApplicationContext class [" + contextClass +
					"] is not of type ConfigurableWebApplicationContext");
		}
		ConfigurableWebApplicationContext wac = BeanUtils.instantiateClass(contextClass);
	
		wac.setParent(parent);
		wac.setServletContext(getServletContext());
		wac.setServletConfig(getServletConfig());
		// For a servlet named "main" the namespace is "main-servlet".
		wac.setNamespace(getServletName() + "-servlet");
		wac.setConfigLocation(servletContextConfigLocation);
		wac.refresh();
		// Set only after refresh succeeded. destroy() therefore stops and closes only a context
		// this servlet created, never the root context or one taken from a context attribute.
		createdWac = true;
		return wac;        	
	}	
	public static HttpServletRequest getRequest() {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes instanceof ServletRequestAttributes) {
			HttpServletRequest req = ((ServletRequestAttributes) requestAttributes).getRequest();
			if (req != null) return req;
		}
		RhinodinApplication app = RI.getApplication();
		if (app != null) return app.getRequest();
		return null;
	}
	/**
	 * Retrieves the bean from the LOCAL (IoC/DI) WebApplicationContext.
	 * The context is inferred from the servlet
	 * @param beanName
	 * @return the bean in the context
	 * @throws IllegalArgumentException - if bean can't be found
	 */
	public <T> T getBean(String beanName) throws IllegalArgumentException {
		try {
			T bean = RUtil.cast(getWebApplicationContext().getBean(beanName));
			injectBeanNameAndContainerLink(bean, beanName, this, this.getServletConfig());
			return bean;
		}
		catch (BeansException e) {
			throw new IllegalArgumentException("getBean: can't find beanName='"+beanName+"'. "+getServletName()+" $ "
					+ RI.getRequestDebugInfo(getRequest(), null) +" in "+getWebApplicationContext(), e);
		}
	}
	/**
	 * Retrieves the only bean of the given type from the WebApplicationContext (including ancestors).
	 * 
	 * @param clazz - must be ONE matching bean
	 * @return the bean in the context
	 * @throws IllegalArgumentException - if bean can't be found
	 */
	public <T> T getBean(Class<T> clazz) throws IllegalArgumentException {
		// Exactly one matching bean is required, ancestors included. Zero or several matches raise
		// an IllegalArgumentException.
		try {
			Map beans = BeanFactoryUtils.beansOfTypeIncludingAncestors(getWebApplicationContext(), clazz, true, false);
			if (beans.size() != 1) {
				throw new IllegalArgumentException("getBean: can't find ONE bean of type='"+clazz+"'. "+getServletName()+" $ "
						+ RI.getRequestDebugInfo(getRequest(), null) +" in "+getWebApplicationContext());
			}
			Map.Entry nb = (Map.Entry)beans.entrySet().iterator().next();
			injectBeanNameAndContainerLink(nb.getValue(), nb.getKey().toString(), this, this.getServletConfig());
			return (T) nb.getValue();
		}
		catch (BeansException e) {
			throw new IllegalArgumentException("getBean: can't find bean of type='"+clazz+"'. "+getServletName()+" $ "+ RI.getRequestDebugInfo(getRequest(), null) +" in "+getWebApplicationContext(), e);
		}
	}
	/**
	 * Retrieves the named bean of the given type from the WebApplicationContext.
	 * @param beanName
	 * @param clazz
	 * @return the bean in the context
	 * @throws IllegalArgumentException - if bean can't be found
	 */
	public <T> T getBean(String beanName, Class<T> clazz) throws IllegalArgumentException {
		try {
			T bean = getWebApplicationContext().getBean(beanName, clazz);
			injectBeanNameAndContainerLink(bean, beanName, this, this.getServletConfig());
			return bean;
		}
		catch (BeansException e) {
			throw new IllegalArgumentException("getBean: can't find beanName='"+beanName+"':"+clazz.getSimpleName()+". "+getServletName()+" $ "+ RI.getRequestDebugInfo(getRequest(), null) +" in "+getWebApplicationContext(), e);
		}
	}
	/**
	 * Wires properties by name, initializes the bean under its class name, then applies annotation
	 * injection and the aware callbacks. If that fails, annotations alone are processed where the
	 * context is configurable. Otherwise the bean stays partially wired and only a warning is
	 * logged.
	 */
	private static void autowireBean(WebApplicationContext wac, IContainerLink cl, Object existingBean, ServletConfig scfg) throws IllegalArgumentException {
		try {			
			AutowireCapableBeanFactory autowireCapableBeanFactory = wac.getAutowireCapableBeanFactory();
			autowireCapableBeanFactory.autowireBeanProperties(existingBean, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
			autowireCapableBeanFactory.initializeBean(existingBean, existingBean.getClass().getName());			
			AutowiredAnnotationBeanPostProcessor annotationProcessor;
			try {
				// The processor is created through the factory if possible. Otherwise a plain one
				// is bound directly to the factory.
				annotationProcessor = 	(AutowiredAnnotationBeanPostProcessor) autowireCapableBeanFactory.createBean(AutowiredAnnotationBeanPostProcessor.class,
						AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
			}
			catch (Exception ignore) {
				annotationProcessor = createAutowiredAnnotationBeanPostProcessor(autowireCapableBeanFactory);
			}
			afterAutowire(wac, cl, existingBean, scfg, annotationProcessor);
			return;
		}
		catch (IllegalStateException e) {
			log.warn("autowireBean: containing context "+wac+" is not autowire-capable. Can't autowire bean '"+existingBean+"' completely", e);				
		}
		catch (BeansException e) {
			log.warn("autowireBean: can't autowire bean '"+existingBean+"' completely. "+scfg.getServletName()+" $ "+ RI.getRequestDebugInfo(getRequest(), null) +" in "+wac, e);				
		}
		// autowiring whole or partial failed, let's do just annotations
		if (wac instanceof ConfigurableApplicationContext) {
			try {
				afterAutowire(wac, cl, existingBean, scfg, createAutowiredAnnotationBeanPostProcessor(((ConfigurableApplicationContext) wac).getBeanFactory()));
			}
			catch (BeansException e) { 
				throw new IllegalArgumentException("autowireBean: can't autowire bean '"
					+existingBean+"'. "+scfg.getServletName()+" $ "+ RI.getRequestDebugInfo(getRequest(), null) +" in "+wac, e);
			}
		}
	}
    static AutowiredAnnotationBeanPostProcessor createAutowiredAnnotationBeanPostProcessor(BeanFactory beanFactory) {
        AutowiredAnnotationBeanPostProcessor annotationProcessor = new AutowiredAnnotationBeanPostProcessor();
        annotationProcessor.setBeanFactory(beanFactory);
		return annotationProcessor;    	
    }
	/**
	 * Processes annotation injection and manually injects the rhinodin and spring aware interfaces.
	 *    
	 * @param wac
	 * @param cl
	 * @param existingBean
	 * @param scfg
	 * @param annotationProcessor
	 * @throws BeansException
	 */
	static void afterAutowire(WebApplicationContext wac, IContainerLink cl, Object existingBean, ServletConfig scfg, 
			AutowiredAnnotationBeanPostProcessor annotationProcessor) throws BeansException {
		// The bean name is passed as null, so a CLAware bean keeps the name it already has.
		annotationProcessor.processInjection(existingBean);
		injectBeanNameAndContainerLink(existingBean, null, cl, scfg);
		if (existingBean instanceof ApplicationContextAware) {
			((ApplicationContextAware)existingBean).setApplicationContext(wac);
		}
		if (existingBean instanceof BeanFactoryAware) {
			((BeanFactoryAware)existingBean).setBeanFactory(wac);
		}
		if (existingBean instanceof ServletContextAware) {
			((ServletContextAware)existingBean).setServletContext(scfg.getServletContext());
		}
	}
	/**
	 * Autowires the given bean by name from this servlet's WebApplicationContext, initializes it and
	 * processes its autowiring annotations.
	 * 
	 * @param existingBean the bean instance to wire
	 * @throws IllegalArgumentException - if autowire is not possible
	 */
	public void autowireBean(Object existingBean) throws IllegalArgumentException {
		autowireBean(getWebApplicationContext(), this, existingBean, this.getServletConfig());
	}
	/**
	 * Callers must use the returned object, which may differ from existingBean. If the factory is
	 * not autowire-capable, the error is only logged and existingBean comes back unconfigured. Any
	 * other bean error becomes an IllegalArgumentException.
	 */
	private static Object configureBean(WebApplicationContext wac, IContainerLink cl, Object existingBean, String beanName, ServletConfig scfg) throws IllegalArgumentException {
		try {			
			AutowireCapableBeanFactory autowireCapableBeanFactory = wac.getAutowireCapableBeanFactory();
			Object bean = autowireCapableBeanFactory.configureBean(existingBean, beanName);
			injectBeanNameAndContainerLink(bean, beanName, cl, scfg);
			return bean;
		}
		catch (IllegalStateException e) {
			log.error("configureBean: containing context "+wac+" isn't autowire-capable. Can't configure bean '"+beanName+"':'"+existingBean+'\'', e);
			return existingBean;
		}
		catch (BeansException e) {
			throw new IllegalArgumentException("configureBean: can't configure bean='"+beanName+"':'"+existingBean+"'. "+scfg.getServletName()+" $ "+ RI.getRequestDebugInfo(getRequest(), null) +" in "+wac, e);
		}		
	} 
	/**
	 * Fully configure the given bean, that is, autowire/inject its dependencies.
	 * Unlike autowireBean(Object), this applies full bean creation logic like used for regular bean instances,
	 * including AutowireCapableBeanFactory.initializeBean. The main difference to autowireBean(Object) is that
	 * the target bean's original intended bean name may be specified here, if that did not happen yet at construction time.
	 * 
	 * We also inject our hooks (CLAware and ServletConfigAware)...
	 */
	public <T> T configureBean(T existingBean, String beanName) throws IllegalArgumentException {
		return RUtil.cast(configureBean(getWebApplicationContext(), this, existingBean, beanName, this.getServletConfig()));
	}
	public Object getDIContainer() {
		return getWebApplicationContext();
	}
    /**
     * The ContainerLink Servlet Context attribute name. 
     * Use ServletContext.getAttribute(this.getContainerLinkContextAttributeName()) to retrieve it !
     * @return IContainerLink.class.getName()+".CONTEXT."+getServletName()
     */
    public final String getContainerLinkContextAttributeName() {
    	// For a servlet named "main" this gives "net.sf.dorvitia.util.IContainerLink.CONTEXT.main".
    	return IContainerLink.class.getName()+".CONTEXT."+getServletName();
    }
    @Override
    public void destroy() {
    	// stop is called before close, and only for a context this servlet created.
    	if (createdWac) {
    		log.info("destroy: destroying SpringVaadinApplicationServlet {}", this);
			// if we refreshed then we better close the context
			WebApplicationContext wac = getWebApplicationContext();
			// WebApplicationContext lacks stop
			if (wac instanceof Lifecycle) { 
				((Lifecycle)wac).stop();
			}
			if (wac instanceof ConfigurableApplicationContext) { 
				((ConfigurableApplicationContext)wac).close();
			}
    	}
    	else {
    		log.info("destroy: destroying SpringVaadinApplicationServlet NO WAC {}", this);
    	}
    }
	public String toString() {
		return getClass().getSimpleName()+'@'+getServletName()+' '+applicationBean+':'+applicationClass.getSimpleName()+'='+webApplicationContext;
	}
}
