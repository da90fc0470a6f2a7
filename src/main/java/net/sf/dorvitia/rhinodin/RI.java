/*
 * Static helpers for a Vaadin web application, built around a thread-local that binds the current
 * RhinodinApplication to a thread. Servlet context, session, context path and a shared
 * LazyApplication proxy are all resolved from that binding, so callers should call setApplication
 * before these lookups and resetApplication afterwards. The invokeLater family captures the
 * binding on the submitting thread, runs work on a shared static executor, and binds and clears
 * the same application on the worker around each task. The Property and Item helpers read values
 * with type coercion and convert text and objects by reflection, through a static valueOf(String)
 * or a String constructor cached per class. They also snapshot and restore item values and build
 * containers, while the remaining methods create labels, resources and sized components.
 */
package net.sf.dorvitia.rhinodin;

import com.vaadin.Application;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.ObjectProperty;
import com.vaadin.data.util.PropertysetItem;
import com.vaadin.service.ApplicationContext;
import com.vaadin.terminal.ApplicationResource;
import com.vaadin.terminal.ClassResource;
import com.vaadin.terminal.DownloadStream;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.StreamResource;
import com.vaadin.terminal.Terminal;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.dorvitia.util.ANFutureTask;
import net.sf.dorvitia.util.RUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static apart from the constructor, which only replaces the shared executor. The
 * shared state is the thread-local application binding, the executor field and the converter
 * caches in the nested builder classes.
 */
public class RI {
    private static final Logger log = LoggerFactory.getLogger(RI.class);

    public static final String BUTTON_LINK = "link";
    public static final String OPTION_GROUP_HORIZONTAL = "opt-grp-horizontal";
    public static final String STYLE_DISPLAY_NONE = "r-display-none";
    public static final String STYLE_DISPLAY_BLOCK = "r-display-block";
    public static final String STYLE_DISPLAY_INLINE = "r-display-inline";
    public static final String STYLE_DISPLAY_INLINE_BLOCK = "r-display-inline-block";
    public static final String TABLE_WORD_WRAP = "r-table-word-wrap";

    /**
     * Holds the application bound to the current thread; setApplication fills it and
     * resetApplication clears it. A thread that never had setApplication called sees null from
     * getApplication and from every lookup built on it.
     */
    private static final ThreadLocal<RhinodinApplication> applicationThreadLocal = new ThreadLocal<RhinodinApplication>();

    /**
     * Shared by every invokeLater variant. The default cached pool creates threads on demand with
     * no upper bound and names them through RhinodinThreadFactory with the prefix RI.
     */
    private static Executor executor = Executors.newCachedThreadPool(new RhinodinThreadFactory("RI"));

    /**
     * Swaps the executor for all later submissions from any thread, since the field is static;
     * tasks already handed to the old executor stay there.
     */
    public static void setExecutor(Executor executor) {
        RI.executor = executor;
    }

    /**
     * Creating an RI only installs the given executor statically; the instance itself holds
     * nothing.
     */
    public RI(Executor executor) {
        setExecutor(executor);
    }

    /**
     * Rhinodin ThreadFactory.
     */
    public static class RhinodinThreadFactory implements ThreadFactory, Serializable {
        /**
         * Counter for the name suffix, starting at 1 and shared by all threads this factory
         * creates. It is atomic because a pool may call newThread from several threads at once.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String tfname;

        public RhinodinThreadFactory(String tfname) {
            this.tfname = tfname;
        }

        @Override
        public Thread newThread(Runnable r) {
            // A new Thread inherits daemon status and priority from the thread calling newThread,
            // so both are normalised below rather than taken over.
            Thread t = new Thread(r);
            // Name format is R, the thread id in hex, a dash, the factory name, an underscore and
            // the counter in hex; thread id 31 and counter 10 with name RI give R1f-RI_a.
            t.setName('R' + Long.toHexString(t.getId()) + '-' + tfname + '_' + Integer.toHexString(threadNumber.getAndIncrement()));
            // Non-daemon workers keep the JVM alive while their tasks run.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            // Exceptions escaping a task on this thread go to the logging handler below instead of
            // the default handler that prints to standard error.
            t.setUncaughtExceptionHandler(LOG_UNCAUGHT_EXCEPTION_HANDLER);
            return t;
        }

        /**
         * Logs every uncaught exception at warn level with one of three messages: the thread is
         * null, the reporting thread differs from the failing one, or the failing thread reports
         * itself.
         */
        public static final Thread.UncaughtExceptionHandler LOG_UNCAUGHT_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (t == null) {
                    log.warn("uncaughtException: thread=null @ [{}]", Thread.currentThread(), e);
                } else {
                    Thread cur = Thread.currentThread();
                    // Threads are compared by identity and by id; only when both differ is the
                    // reporting thread logged alongside the failing one.
                    if ((cur != t) && (cur.getId() != t.getId())) {
                        log.warn("uncaughtException: [{}] != [{}]", new Object[]{t, Thread.currentThread(), e});
                    } else {
                        log.warn("uncaughtException: == [{}]", t, e);
                    }
                }
            }

            @Override
            public String toString() {
                return "Rhinodin.LOG_UNCAUGHT_EXCEPTION_HANDLER";
            }
        };
    }

    /**
     * Returns null on any thread where setApplication was never called or where resetApplication
     * has run since.
     */
    public static RhinodinApplication getApplication() {
        return applicationThreadLocal.get();
    }

    /**
     * Looks up the servlet context first through the session held by the application's context,
     * then through the request's existing session. Returns null when no application is bound or no
     * session is found. The cast requires the application's context to be a WebApplicationContext.
     */
    public static ServletContext getServletContext() {
        RhinodinApplication app = getApplication();
        if (app != null) {
            WebApplicationContext cx = (WebApplicationContext) app.getContext();
            if (cx != null) {
                HttpSession session = cx.getHttpSession();
                // A session whose servlet context is null falls through to the request route
                // instead of ending the search.
                if (session != null && session.getServletContext() != null) {
                    return session.getServletContext();
                }
            }
            HttpServletRequest req = app.getRequest();
            if (req != null) {
                // getSession(false) only returns an existing session and never creates one.
                HttpSession session = req.getSession(false);
                if (session != null) {
                    return session.getServletContext();
                }
            }
        }
        return null;
    }

    /**
     * Same two-step lookup as getServletContext but returns the session itself. The request is
     * asked with getSession(false), so the result can be null rather than a fresh session.
     */
    public static HttpSession getSession() {
        RhinodinApplication app = getApplication();
        if (app != null) {
            WebApplicationContext cx = (WebApplicationContext) app.getContext();
            if (cx != null) {
                HttpSession session = cx.getHttpSession();
                if (session != null) {
                    return session;
                }
            }
            HttpServletRequest req = app.getRequest();
            if (req != null) {
                return req.getSession(false);
            }
        }
        return null;
    }

    /**
     * Holds the fully qualified class name of WebApplicationContext.
     */
    public static final String WEB_APPLICATION_CONTEXT_REQUEST_ATTRIBUTE = WebApplicationContext.class.getName();

    /**
     * Returns the bound application's context cast to WebApplicationContext, or null when no
     * application is bound or it has no context.
     */
    public static WebApplicationContext getWebApplicationContext() {
        Application app = getApplication();
        if (app != null && app.getContext() != null) {
            return (WebApplicationContext) app.getContext();
        }
        return null;
    }

    /**
     * Application-Proxy for static models.
     */
    private static class LazyApplication extends Application {
        /**
         * Resolves the real application on every call from the calling thread's binding, so one
         * shared proxy serves every thread. With nothing bound it logs the failure and throws
         * IllegalStateException.
         */
        private Application delegate() {
            Application app = getApplication();
            if (app != null) {
                return app;
            } else {
                IllegalStateException e = new IllegalStateException("LazyApplication can't find actual Vaadin Application!");
                log.warn("FAILURE", e);
                throw e;
            }
        }

        @Override
        public void init() {
            // init and every method below forward to the application bound at call time, so the
            // same proxy can answer differently on different threads.
            delegate().init();
        }

        @Override
        public Window getWindow(String name) {
            return delegate().getWindow(name);
        }

        @Override
        public void addWindow(Window window) {
            delegate().addWindow(window);
        }

        @Override
        public void removeWindow(Window window) {
            delegate().removeWindow(window);
        }

        @Override
        public Object getUser() {
            return delegate().getUser();
        }

        @Override
        public void setUser(Object user) {
            delegate().setUser(user);
        }

        @Override
        public URL getURL() {
            return delegate().getURL();
        }

        @Override
        public void close() {
            delegate().close();
        }

        @Override
        public void start(URL aUrl, Properties ap, ApplicationContext ctx) {
            delegate().start(aUrl, ap, ctx);
        }

        @Override
        public boolean isRunning() {
            return delegate().isRunning();
        }

        @Override
        public Collection<Window> getWindows() {
            return delegate().getWindows();
        }

        @Override
        public String getTheme() {
            return delegate().getTheme();
        }

        @Override
        public void setTheme(String theme) {
            delegate().setTheme(theme);
        }

        @Override
        public Window getMainWindow() {
            return delegate().getMainWindow();
        }

        @Override
        public void setMainWindow(Window mainWindow) {
            delegate().setMainWindow(mainWindow);
        }

        @Override
        public Enumeration<?> getPropertyNames() {
            return delegate().getPropertyNames();
        }

        @Override
        public String getProperty(String name) {
            return delegate().getProperty(name);
        }

        @Override
        public void addResource(ApplicationResource resource) {
            delegate().addResource(resource);
        }

        @Override
        public void removeResource(ApplicationResource resource) {
            delegate().removeResource(resource);
        }

        @Override
        public String getRelativeLocation(ApplicationResource resource) {
            return delegate().getRelativeLocation(resource);
        }

        @Override
        public DownloadStream handleURI(URL context, String relativeUri) {
            return delegate().handleURI(context, relativeUri);
        }

        @Override
        public Locale getLocale() {
            return delegate().getLocale();
        }

        @Override
        public void setLocale(Locale locale) {
            delegate().setLocale(locale);
        }

        @Override
        public void addListener(UserChangeListener listener) {
            delegate().addListener(listener);
        }

        @Override
        public void removeListener(UserChangeListener listener) {
            delegate().removeListener(listener);
        }

        @Override
        public void addListener(WindowAttachListener listener) {
            delegate().addListener(listener);
        }

        @Override
        public void addListener(WindowDetachListener listener) {
            delegate().addListener(listener);
        }

        @Override
        public void removeListener(WindowAttachListener listener) {
            delegate().removeListener(listener);
        }

        @Override
        public void removeListener(WindowDetachListener listener) {
            delegate().removeListener(listener);
        }

        @Override
        public String getLogoutURL() {
            return delegate().getLogoutURL();
        }

        @Override
        public void setLogoutURL(String logoutURL) {
            delegate().setLogoutURL(logoutURL);
        }

        @Override
        public void terminalError(Terminal.ErrorEvent event) {
            delegate().terminalError(event);
        }

        @Override
        public ApplicationContext getContext() {
            return delegate().getContext();
        }

        @Override
        public String getVersion() {
            return delegate().getVersion();
        }

        @Override
        public Terminal.ErrorListener getErrorHandler() {
            return delegate().getErrorHandler();
        }

        @Override
        public void setErrorHandler(Terminal.ErrorListener errorHandler) {
            delegate().setErrorHandler(errorHandler);
        }

        @Override
        public Application clone() {
            // clone returns the bound application itself rather than a copy. A caller keeping the
            // result holds a real application that no longer follows the thread binding.
            return delegate();
        }

        /**
         * Single proxy instance handed out by getLazyApplication; it keeps no state of its own.
         */
        static final Application LAZY_APPLICATION = new LazyApplication();
    }

    /**
     * Returns ProxyApplication for using in static models.<br/>
     * Methods delegates to actual vaadin application if it exists in app-thread.
     *
     * @return proxy application
     */
    public static Application getLazyApplication() {
        // The same instance goes to every caller. It only works on threads with a bound
        // application; elsewhere each forwarded call throws IllegalStateException.
        return LazyApplication.LAZY_APPLICATION;
    }

    /**
     * Get current application context path (as in Servlet context)<br/>
     * If has, from HttpServletRequest, otherwise from ServletContext, otherwise "..".
     *
     * @return context path, no trailing slash
     */
    public static String getPath() {
        // The request wins over the servlet context, and with neither the relative fallback .. is
        // returned. A request with context path /shop gives /shop.
        RhinodinApplication app = getApplication();
        if (app != null && app.getRequest() != null) {
            return app.getRequest().getContextPath();
        }
        ServletContext sc = getServletContext();
        return sc != null ? sc.getContextPath() : "..";
    }

    /**
     * As a side effect, binds the given application to the current thread when it is a
     * RhinodinApplication, before any text is built. The returned CharSequence builds its text
     * lazily, only when something reads it.
     */
    public static CharSequence getRequestDebugInfo(final HttpServletRequest request, final Application application) {
        if (application instanceof RhinodinApplication) {
            setApplication((RhinodinApplication) application);
        }
        return new CharSequence() {
            // Cached text; it stays null until a result is built with a known application.
            private String result;

            private String init() {
                if (result != null) {
                    return result;
                }
                // Missing arguments fall back to the thread-bound application, then to that
                // application's request.
                Application app = application != null ? application : RI.getApplication();
                HttpServletRequest req = request != null ? request : app instanceof RhinodinApplication ? ((RhinodinApplication) app).getRequest() : null;
                if (req == null) {
                    // Without any request, a short placeholder naming the application is returned
                    // and not cached.
                    return "req:? @ " + app;
                }
                // Shows both ports when they differ: server port 80 and local port 8080 give
                // 80:8080, while equal ports give a single number.
                String lport = (req.getLocalPort() != req.getServerPort())
                        ? (req.getServerPort() + ":" + req.getLocalPort())
                        : Integer.toString(req.getLocalPort());
                // Layout is remote address and port, an arrow, context path joined with servlet
                // path, the port text, then the application, all inside square brackets.
                String info = '[' + req.getRemoteAddr() +
                        ':' + req.getRemotePort() +
                        " -> " + req.getContextPath() +
                        req.getServletPath() +
                        ':' + lport +
                        " = " + app +
                        ']';
                // With no application the text is rebuilt on every access instead of cached.
                if (app != null) {
                    result = info;
                }
                return info;
            }

            @Override
            public int length() {
                return init().length();
            }

            @Override
            public char charAt(int index) {
                return init().charAt(index);
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return init().subSequence(start, end);
            }

            @Override
            public String toString() {
                return init();
            }
        };
    }

    /**
     * Should be paired with resetApplication on pooled threads; otherwise the binding outlives its
     * work and later tasks on that thread see a stale application.
     */
    public static void setApplication(RhinodinApplication vapp) {
        applicationThreadLocal.set(vapp);
    }

    /**
     * Removes the entry instead of storing null, so the thread-local leaves nothing behind on the
     * thread.
     */
    public static void resetApplication() {
        applicationThreadLocal.remove();
    }

    /**
     * Callable with attached application
     *
     * @param <V>
     */
    public static abstract class RhinodinCallable<V> implements Callable<V> {
        /**
         * The application captured at construction; it is bound on the executing thread, not on
         * the creating one.
         */
        private final RhinodinApplication vapp;

        public RhinodinCallable(RhinodinApplication app) {
            vapp = app;
        }

        /**
         * Runs with the captured application bound, and its exceptions propagate out through call.
         */
        protected abstract V invoke() throws Exception;

        /**
         * Final, so every subclass gets the bind-and-clear behaviour. The finally clears the
         * binding even when invoke throws. Called directly on a thread that already had an
         * application, it replaces that binding and leaves the thread unbound afterwards.
         */
        @Override
        public final V call() throws Exception {
            try {
                setApplication(vapp);
                return invoke();
            } finally {
                resetApplication();
            }
        }
    }

    /**
     * Attach application to non-Rhinodin Callable
     *
     * @param <V>
     */
    private static class CallableWrapper<V> extends RhinodinCallable<V> {
        private final Callable<V> callable;

        CallableWrapper(RhinodinApplication app, Callable<V> callable) {
            super(app);
            this.callable = callable;
        }

        @Override
        protected V invoke() throws Exception {
            // The wrapped callable sees the captured application through getApplication while it
            // runs.
            return callable.call();
        }
    }

    /**
     * Execute some action 'later', propagating current VApp instance to runnable
     *
     * @param runnable
     * @return true if action started
     * @throws RejectedExecutionException no more threads
     */
    public static boolean invokeLater(final Runnable runnable) throws RejectedExecutionException {
        // Returns false instead of throwing for a null runnable or when this thread has no bound
        // application; in both cases nothing is submitted.
        if (runnable == null) {
            return false;
        }

        // Captured on the submitting thread, because the worker thread has its own, empty binding.
        final RhinodinApplication app = getApplication();
        if (app == null) {
            return false;
        }

        // The executor may throw RejectedExecutionException here, in which case no task runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    setApplication(app);
                    runnable.run();
                } catch (RuntimeException e) {
                    log.debug("invokeLater: runnable " + runnable + " failed @ " + app, e);
                    throw e;
                } finally {
                    resetApplication();
                }
            }
        });

        return true;
    }

    /**
     * Execute some action 'later', propagating current VApp instance to callable
     *
     * @param callable
     * @return Future or null
     * @throws RejectedExecutionException no more threads
     */
    public static <V> ANFutureTask<V> invokeLater(Callable<V> callable) throws RejectedExecutionException {
        // Returns null without submitting when no application is bound. Otherwise the callable is
        // wrapped so that the worker binds the captured application.
        RhinodinApplication app = getApplication();
        if (app == null) {
            return null;
        }

        ANFutureTask<V> task = new ANFutureTask<V>(new CallableWrapper<V>(app, callable));
        executor.execute(task);
        return task;
    }

    /**
     * Execute some action 'later', propagating current VApp instance to callable
     *
     * @param callable
     * @return ANFutureTask (Future)
     * @throws RejectedExecutionException no more threads
     */
    public static <V> ANFutureTask<V> invokeLaterEx(RhinodinCallable<V> callable) throws RejectedExecutionException {
        // Does not consult the current thread's binding, because the RhinodinCallable already
        // carries its application; this works from threads with no binding.
        ANFutureTask<V> task = new ANFutureTask<V>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Call method with 1 param 'later', propagating current VApp instance
     *
     * @param thiz
     * @param method
     * @param args
     * @return ANFutureTask
     * @throws RejectedExecutionException no more threads
     */
    public static <V> ANFutureTask<V> invokeLater(final Object thiz, final Method method, final Object args)
      throws RejectedExecutionException {
        // Returns null when no application is bound; otherwise the reflective call runs on a
        // worker thread with that application bound.
        final RhinodinApplication app = getApplication();
        if (app == null) {
            return null;
        }
        return invokeLaterEx(new RI.RhinodinCallable<V>(app) {
            @SuppressWarnings("unchecked")
            @Override
            protected V invoke() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                if (log.isTraceEnabled()) {
                    log.trace("invoke: RhinodinCallable-{}#{}({}) @ {}", new Object[]{thiz, method.getName(), args, app});
                }
                // args has static type Object, so the compiler wraps it in a one-element array.
                // The method therefore always receives it as its single argument, even when args
                // is itself an array. Reflection errors are thrown from invoke on the worker, not
                // from invokeLater.
                return (V) method.invoke(thiz, args);
            }
        });
    }

    /**
     * Call some method 'later', propagating current VApp instance
     *
     * @param thiz
     * @param methodName
     * @param args
     * @return ANFutureTask
     * @throws RejectedExecutionException no more threads
     */
    public static <V> ANFutureTask<V> invokeLater(final Object thiz, final String methodName, final Object args)
      throws RejectedExecutionException, SecurityException {
        // getMethods lists public methods, inherited ones included, in no defined order, so among
        // several matching overloads the first one found wins.
        Method[] methods = thiz.getClass().getMethods();
        for (Method m : methods) {
            if (methodName.equals(m.getName())) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 1) {
                    // isInstance is false for null and for primitive parameter types. A null args,
                    // or a method taking int, therefore never matches, and the result is null.
                    if (params[0].isInstance(args)) {
                        log.trace("invokeLater: method found {} @ {}", m, thiz);
                        return invokeLater(thiz, m, args);
                    }
                }
            }
        }
        // Null when no one-parameter method accepts args, and also when a match exists but no
        // application is bound.
        return null;
    }

    public static ClassResource classResource(String resourceName) {
        // The resource is tied to the thread's application, which is null when none is bound.
        return new ClassResource(resourceName, getApplication());
    }

    public static StreamResource streamResource(StreamResource.StreamSource streamSource, String fileNameExtOrMimeType) {
        // A leading dot marks an extension: .pdf gives a file name made of the current millisecond
        // count followed by .pdf.
        if (fileNameExtOrMimeType.startsWith(".")) {
            // ext
            return new StreamResource(streamSource, System.currentTimeMillis() + fileNameExtOrMimeType, getApplication());
        }
        // A slash marks a MIME type such as text/csv, so the name is just the millisecond count
        // and the MIME type is set explicitly. Any other text is used unchanged as the file name.
        if (fileNameExtOrMimeType.contains("/")) {
            // mime-type
            StreamResource sr = new StreamResource(streamSource, Long.toString(System.currentTimeMillis()), getApplication());
            sr.setMIMEType(fileNameExtOrMimeType);
            return sr;
        }
        return new StreamResource(streamSource, fileNameExtOrMimeType, getApplication());
    }

    public static ExternalResource webAppResource(String relativeSourceURL) {
        // A leading slash means relative to the web application: with context path /app,
        // /img/logo.png becomes /app/img/logo.png. Other URLs pass through as given.
        return relativeSourceURL.startsWith("/")
                ? new ExternalResource(getPath() + relativeSourceURL)
                : new ExternalResource(relativeSourceURL);
    }

    //>>> Field^Property value getters --------------------- ------------------------------------------------------------------

    public static Number p2num(Property field) {
        // Numbers are returned as they are; anything else goes through its trimmed toString into
        // BigDecimal. ' 12.5 ' yields 12.5, and non-numeric text throws NumberFormatException. A
        // null field or value gives null.
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                return v instanceof Number
                        ? (Number) v
                        : new BigDecimal(v.toString().trim());
            }
        }
        return null;
    }

    public static int p2int(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                // Non-Number values are trimmed and parsed. A Double 3.9 becomes 3 through
                // intValue, while the text 3.9 makes parseInt throw NumberFormatException.
                return v instanceof Number
                        ? ((Number) v).intValue()
                        : Integer.parseInt(v.toString().trim());
            }
        }
        // Reached both for a null field and for a null value, since there is no default.
        throw new NullPointerException("p2int: field is null: " + field);
    }

    public static long p2long(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                // Same rules as p2int with long range; the NullPointerException again covers a
                // null field or a null value.
                return v instanceof Number
                        ? ((Number) v).longValue()
                        : Long.parseLong(v.toString().trim());
            }
        }
        throw new NullPointerException("p2long: field is null: " + field);
    }

    public static boolean p2bool(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                // Numbers are true when their long value is nonzero, so 0.5 truncates to 0 and
                // gives false. Text goes through RUtil.isTrueStr, and a null field or value gives
                // false.
                if (v instanceof Boolean)
                    return (Boolean) v;
                else if (v instanceof Number)
                    return ((Number) v).longValue() != 0L;
                else
                    return RUtil.isTrueStr(v.toString());
            }
        }
        return false;
    }

    /**
     * Never returns null: a null field or value yields the empty string.
     */
    public static String p2str(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                return v.toString();
            }
        }
        return "";
    }

    public static Date p2dt(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                // Accepts a Date, or a Long taken as milliseconds since the epoch. Any other type,
                // a date string included, throws IllegalArgumentException.
                if (v instanceof Date)
                    return (Date) v;
                else if (v instanceof Long)
                    return new Date((Long) v);
                else
                    throw new IllegalArgumentException("p2dt: unknown field type: " + field + " = " + v);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked") // correct
    public static <T> T p2any(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                // Unchecked, so a wrong T only shows up as ClassCastException where the caller
                // assigns the result.
                return (T) v;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked") // correct
    public static <T> Set<T> p2set(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                // A Set value is returned as the same instance the property gave, not a copy.
                // Other collections are copied into a LinkedHashSet that keeps order and drops
                // duplicates, and a single object becomes an immutable singleton. A null field or
                // value gives an immutable empty set.
                if (v instanceof Set)
                    return (Set<T>) v;
                else if (v instanceof Collection)
                    return new LinkedHashSet<T>((Collection<T>) v);
                else
                    return Collections.singleton((T) v);
            }
        }
        return Collections.emptySet();
    }

    public static boolean isEmpty(Property field) {
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                String s = v.toString();
                // Emptiness is judged by text: the empty string, or the forms empty collections
                // and maps print as, [] and {}. A value that prints as a single space counts as
                // not empty.
                return s.length() == 0 || "[]".equals(s) || "{}".equals(s);
            }
        }
        return true;
    }

    /**
     * Get selected property item.
     *
     * @param field
     * @return selected item
     */
    public static Item p2item(AbstractSelect field) {
        // The selected value is used as the item id. Returns null when the field is null or
        // nothing is selected.
        if (field != null) {
            Object v = field.getValue();
            if (v != null) {
                return field.getItem(v);
            }
        }
        return null;
    }

    //<<< Field value getters ---------------------------------------------------------------------------------------------

    /**
     * Create new PropertysetItem-owned properties from plain class properties
     *
     * @param srcMap
     * @return
     */
    public static PropertysetItem itemOf(Map<?, ?> srcMap) {
        PropertysetItem item = new PropertysetItem();
        // Property values are adopted as they are, Class values become empty typed properties, and
        // anything else is wrapped. The map {name -> String.class, age -> 5} gives a null String
        // property name and an Integer property age holding 5.
        for (Map.Entry<?, ?> me : srcMap.entrySet()) {
            Object value = me.getValue();
            item.addItemProperty(me.getKey(),
                    value instanceof Property
                            ? (Property) value
                            : value instanceof Class
                            ? new ObjectProperty(null, (Class<?>) value)
                            : new ObjectProperty(value));
        }
        return item;
    }

    /**
     * Copy values from src to dst. Keys must be same, non-readonly!
     *
     * @param src
     * @param dst
     */
    public static void itemCopy(Item src, Item dst) {
        // Iterates the source's ids and silently skips ids that are missing or read-only in the
        // destination. Values are assigned as they are, so any conversion depends on the
        // destination property.
        Collection<?> pids = src.getItemPropertyIds();
        for (Object pid : pids) {
            Property dstProp = dst.getItemProperty(pid);
            if (dstProp != null && !dstProp.isReadOnly())
                dstProp.setValue(src.getItemProperty(pid).getValue());
        }
    }

    /**
     * Create new PropertysetItem-owned properties!
     *
     * @param metadata
     * @return
     */
    public static PropertysetItem itemOf(Container metadata) {
        // Every property starts as null with the container's declared type; container default
        // values are not carried over.
        Collection<?> pids = metadata.getContainerPropertyIds();
        PropertysetItem item = new PropertysetItem();
        for (Object pid : pids) {
            ObjectProperty p = new ObjectProperty(null, metadata.getType(pid)); // default value ignored!
            item.addItemProperty(pid, p);
        }
        return item;
    }

    /**
     * Create new Container from Item structure.<br/>
     * Keys: pid, property, value, type, readOnly
     *
     * @param srcItem
     * @return container
     */
    public static Container item2container(Item srcItem) {
        // Five columns describe one property each; rows get Object.class as the default type and
        // false as the default readOnly.
        IndexedContainer c = new IndexedContainer();
        c.addContainerProperty("pid", Object.class, null);
        c.addContainerProperty("property", Property.class, null);
        c.addContainerProperty("value", Object.class, null);
        c.addContainerProperty("type", Class.class, Object.class);
        c.addContainerProperty("readOnly", Boolean.class, false);
        for (Object pid : srcItem.getItemPropertyIds()) {
            // Each source property id is reused as the row's item id, so rows can be looked up by
            // the same ids.
            Item dstItem = c.addItem(pid);
            i2crset(dstItem, "pid", pid);
            Property p = srcItem.getItemProperty(pid);
            i2crset(dstItem, "property", p);
            i2crset(dstItem, "value", p.getValue());
            i2crset(dstItem, "type", p.getType());
            // All five cells are locked after filling, so the container is a read-only listing of
            // the source.
            i2crset(dstItem, "readOnly", p.isReadOnly());
        }
        return c;
    }

    private static void i2crset(Item item, Object pid, Object value) {
        Property p = item.getItemProperty(pid);
        // The value must be set before locking, because a read-only property rejects setValue.
        p.setValue(value);
        p.setReadOnly(true);
    }

    /**
     * Create empty Label used as a spacer.
     *
     * @param width
     * @param height
     * @return label
     */
    public static Label gap(String width, String height) {
        // Width and height take Vaadin size strings such as 10px or 100%; the label itself has no
        // content.
        Label label = new Label();
        label.setWidth(width);
        label.setHeight(height);
        return label;
    }

    /**
     * Create Label for HTML Markup (not encoded!) and undefined width
     *
     * @param html
     * @return
     */
    public static Label html(String html) {
        // CONTENT_RAW passes the markup through without escaping, and undefined width lets the
        // label size to its content.
        Label label = new Label(html, Label.CONTENT_RAW);
        label.setWidth(Sizeable.SIZE_UNDEFINED, Sizeable.UNITS_PIXELS);
        return label;
    }

    private static interface ObjectBuilder<T> {
        /**
         * The single String parameter type shared by the valueOf lookup and the constructor lookup
         * in str2obj.
         */
        public static final Class<?>[] VALUE_OF_METHOD_PARAM_TYPES = new Class<?>[]{String.class};

        boolean isFactory();

        /**
         * Turns text into a value and reports failures as ConversionException.
         */
        T build(String from) throws Property.ConversionException;
    }

    static class FactoryObjectBuilder<T> implements ObjectBuilder<T> {
        /**
         * A public static valueOf(String) found by str2obj.
         */
        private final Method valueOf;

        FactoryObjectBuilder(Method valueOf) {
            this.valueOf = valueOf;
        }

        @Override
        public boolean isFactory() {
            return true;
        }

        @SuppressWarnings("unchecked") // correct
        @Override
        public T build(String from) throws Property.ConversionException {
            try {
                // Invoked with a null receiver because the method is static; failures inside it,
                // such as NumberFormatException, come back wrapped and are turned into
                // ConversionException.
                return (T) valueOf.invoke(null, from);
            } catch (Property.ConversionException e) {
                throw e;
            } catch (Exception e) {
                throw new Property.ConversionException(e);
            }
        }

        /**
         * Per-class cache of found valueOf builders. Hashtable synchronizes each get and put,
         * though two threads may both build and store an entry for the same class.
         */
        static final Map<Class<?>, ObjectBuilder<?>> CACHE = new Hashtable<Class<?>, ObjectBuilder<?>>();
    }

    static class ConstructorObjectBuilder<T> implements ObjectBuilder<T> {
        /**
         * A String constructor from getDeclaredConstructor, which may be non-public; calling one
         * that is not accessible fails and is reported as ConversionException.
         */
        private final Constructor<T> constructor;

        ConstructorObjectBuilder(Constructor<T> constructor) {
            this.constructor = constructor;
        }

        @Override
        public boolean isFactory() {
            return false;
        }

        @Override
        public T build(String from) throws Property.ConversionException {
            try {
                // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException
                // and become ConversionException.
                return constructor.newInstance(from);
            } catch (Property.ConversionException e) {
                throw e;
            } catch (Exception e) {
                throw new Property.ConversionException(e);
            }
        }

        /**
         * Separate cache for constructor builders, checked after the factory cache.
         */
        static final Map<Class<?>, ObjectBuilder<?>> CACHE = new Hashtable<Class<?>, ObjectBuilder<?>>();
    }

    /**
     * Converts text to class c. Null stays null, String is returned as is, and Boolean uses
     * RUtil.isTrueStr. Character takes the first char, or char 0 for empty text. Other types go
     * through a cached or newly found static valueOf(String) or String constructor. Primitive
     * classes other than boolean and char have neither, so they end in ConversionException;
     * str2objEx maps them to wrappers first.
     */
    @SuppressWarnings("unchecked") // correct
    public static <T> T str2obj(Class<T> c, String s) throws Property.ConversionException {
        if (s == null)
            return null;
        if (c == String.class)
            return (T) s;
        if (c == Boolean.TYPE || c == Boolean.class) {
            return (T) Boolean.valueOf(RUtil.isTrueStr(s));
        }
        if (c == Character.TYPE || c == Character.class) {
            return s.length() != 0 ? (T) Character.valueOf(s.charAt(0)) : (T) Character.valueOf((char) 0);
        }

        ObjectBuilder<T> b;

        // primary -- cached builders
        b = (ObjectBuilder<T>) FactoryObjectBuilder.CACHE.get(c);
        if (b != null) {
            return b.build(s);
        }
        b = (ObjectBuilder<T>) ConstructorObjectBuilder.CACHE.get(c);
        if (b != null) {
            return b.build(s);
        }

        // secondary -- try and store to cache
        Property.ConversionException prevE = null;
        try {
            // getMethod only finds public methods, inherited ones included.
            // Integer.valueOf(String) is found this way, so 42 converts through it.
            Method valueOf = c.getMethod("valueOf", ObjectBuilder.VALUE_OF_METHOD_PARAM_TYPES);
            // A non-static valueOf is passed over, and the search falls through to the
            // constructor.
            if (Modifier.isStatic(valueOf.getModifiers())) { // no superflous checks there...
                b = new FactoryObjectBuilder<T>(valueOf);
                // Cached before building, so the class stays cached even when this particular text
                // fails to convert.
                FactoryObjectBuilder.CACHE.put(c, b);
                return b.build(s);
            }
        } catch (Property.ConversionException e) {
            // The factory exists but failed on this text, so the constructor is still tried. prevE
            // is thrown only if no String constructor exists; for Integer and the text abc both
            // fail, and the constructor's ConversionException is the one thrown.
            prevE = e;
        } catch (Exception ignore) {
            // no such method; continue
        }
        // try constructor
        try {
            Constructor<T> constructor = c.getDeclaredConstructor(ObjectBuilder.VALUE_OF_METHOD_PARAM_TYPES);
            b = new ConstructorObjectBuilder<T>(constructor);
            ConstructorObjectBuilder.CACHE.put(c, b);
            return b.build(s);
        } catch (Property.ConversionException e) {
            throw e;
        } catch (Exception e) {
            // still not found
            if (prevE != null)
                throw prevE;
            // Neither a valueOf(String) nor a String constructor exists for c.
            throw new Property.ConversionException("Can't convert '" + s + "' to " + c);
        }
    }

    /**
     * Lenient form of str2obj. It trims the text and maps primitive classes to wrappers through
     * RUtil.PRIMITIVE_TO_OBJECT_CLASS_MAP. For number types it turns commas into dots, removes
     * whatever RUtil.PATTERN_SPACES matches, and reads empty text as 0. So 12,5 becomes 12.5
     * before the pattern is applied, and blank text for int yields 0.
     */
    public static <T> T str2objEx(Class<T> c, String strRaw) throws Property.ConversionException {
        if (strRaw == null)
            return null;
        String s = strRaw.trim();
        Class<T> clazz = c.isPrimitive() ? (Class<T>) RUtil.PRIMITIVE_TO_OBJECT_CLASS_MAP.get(c) : c;
        // Number covers BigDecimal and the atomic types too, while Boolean and Character keep
        // their own handling in str2obj.
        if (Number.class.isAssignableFrom(clazz)) {
            s = s.length() != 0
                    ? RUtil.PATTERN_SPACES.matcher(s.replace(',', '.')).replaceAll("")
                    : "0";
        }
        return str2obj(clazz, s);
    }

    /**
     * More general object converter
     *
     * @param c
     * @param value
     * @return
     * @throws Property.ConversionException
     */
    @SuppressWarnings("unchecked") // correct
    public static <T> T obj2obj(Class<T> c, Object value) throws Property.ConversionException {
        // Null stays null, and a value already of the target type, after primitive mapping, is
        // returned unchanged.
        if (value == null)
            return null;
        Class<T> tclass = c.isPrimitive() ? (Class<T>) RUtil.PRIMITIVE_TO_OBJECT_CLASS_MAP.get(c) : c;
        if (tclass.isAssignableFrom(value.getClass())) {
            return (T) value;
        }
        if (Number.class.isAssignableFrom(tclass)) {
            // Number to number uses the narrowing methods without range checks: Integer 300 to
            // Byte gives 44, and Double 2.9 to Integer gives 2. Number targets not listed here,
            // such as BigDecimal, fall through to the text route.
            if (value instanceof Number) {
                if (tclass == Byte.class) {
                    return (T) Byte.valueOf(((Number) value).byteValue());
                }
                if (tclass == Short.class) {
                    return (T) Short.valueOf(((Number) value).shortValue());
                }
                if (tclass == Integer.class) {
                    return (T) Integer.valueOf(((Number) value).intValue());
                }
                if (tclass == Long.class) {
                    return (T) Long.valueOf(((Number) value).longValue());
                }
                if (tclass == Float.class) {
                    return (T) Float.valueOf(((Number) value).floatValue());
                }
                if (tclass == Double.class) {
                    return (T) Double.valueOf(((Number) value).doubleValue());
                }
                if (tclass == AtomicInteger.class) {
                    return (T) new AtomicInteger(((Number) value).intValue());
                }
                if (tclass == AtomicLong.class) {
                    return (T) new AtomicLong(((Number) value).longValue());
                }
            }
        }
        if (Boolean.class.isAssignableFrom(tclass)) {
            // Numbers map to Boolean by their nonzero long value, so 0.4 gives false.
            if (value instanceof Number) {
                return (T) Boolean.valueOf(((Number) value).longValue() != 0);
            }
        }
        // Everything else converts through its toString. BigDecimal from Integer 7 goes through
        // the text 7; BigDecimal has no valueOf(String), so its String constructor is used.
        return str2objEx(tclass, value.toString());
    }

    /**
     * Get all properties of vaadin2 Item as a map.
     *
     * @param srcItem
     * @param saveReadOnlyPropsToo
     * @return
     * @see #itemSnapshotRestore(java.util.Map, com.vaadin.data.Item, boolean, boolean)
     */
    public static Map<Object, Object> itemSnapshotGet(Item srcItem, boolean saveReadOnlyPropsToo) {
        // The result is a HashMap keyed by property id, so property order is not kept.
        Collection<?> pids = srcItem.getItemPropertyIds();
        HashMap<Object, Object> dstMap = new HashMap<Object, Object>(pids.size());
        for (Object pid : pids) {
            Property prop = srcItem.getItemProperty(pid);
            // A missing property is recorded as null so that its id still appears in the snapshot.
            if (prop == null) {
                log.debug("itemSnapshotGet: Item {} has null property {}", srcItem, pid);
                dstMap.put(pid, null);
                continue;
            }
            // Read-only properties are left out unless saveReadOnlyPropsToo is set.
            if (!saveReadOnlyPropsToo && prop.isReadOnly()) {
                continue;
            }
            dstMap.put(pid, prop.getValue());
        }
        return dstMap;
    }

    /**
     * Assign previously (itemSnapshotGet) saved properties to vaadin2 Item, any ignoreErrors problems - silently!
     *
     * @param srcMap
     * @param dstItem
     * @param restoreReadOnlyProps
     * @param ignoreErrors
     * @return
     * @throws java.lang.IllegalArgumentException  - if errors && !ignoreErrors
     * @throws com.vaadin.data.Property.ConversionException
     * @throws java.lang.IllegalStateException
     * @see #itemSnapshotGet(com.vaadin.data.Item, boolean)
     */
    public static int itemSnapshotRestore(Map<?, ?> srcMap, Item dstItem, boolean restoreReadOnlyProps, boolean ignoreErrors)
      throws IllegalArgumentException, Property.ConversionException, IllegalStateException {
        // Counts properties actually assigned; skipped read-only ones and ignored failures are not
        // counted.
        int affected = 0;
        for (Map.Entry<?, ?> me : srcMap.entrySet()) {
            Object pid = me.getKey();
            Property prop = dstItem.getItemProperty(pid);
            // Unknown ids are either logged and skipped or end the loop with
            // IllegalArgumentException; values assigned before that point stay assigned.
            if (prop == null) {
                if (ignoreErrors) {
                    log.debug("itemSnapshotRestore: Item {} doesn't have property_id {}", dstItem, pid);
                    continue;
                }
                throw new IllegalArgumentException("Item " + dstItem + " doesn't have property_id " + pid);
            }
            try {
                boolean readOnly = prop.isReadOnly();
                if (readOnly) {
                    if (!restoreReadOnlyProps) {
                        continue;
                    }
                    // The read-only flag is lifted only for the assignment and restored in the
                    // finally, even when setValue throws.
                    prop.setReadOnly(false);
                }
                try {
                    prop.setValue(me.getValue());
                    affected++;
                } finally {
                    if (readOnly) {
                        prop.setReadOnly(true);
                    }
                }
            } catch (RuntimeException e) {
                if (ignoreErrors) {
                    log.debug("itemSnapshotRestore: Item {} property_id {} failed to assign {}.", new Object[]{dstItem, pid, me.getValue(), e});
                    continue;
                }
                throw e;
            }
        }
        return affected;
    }

    /**
     * Create Line.
     *
     * @return element
     */
    public static Label hline() {
        // XHTML content mode lets the hr tag render as a horizontal rule instead of as literal
        // text.
        return new Label("<hr/>", Label.CONTENT_XHTML);
    }

    /**
     * Set width and height.
     *
     * @param component
     * @param width
     * @param height
     * @return component
     */
    public static <T extends Sizeable> T size(T component, String width, String height) {
        // Returns the same component so the call can be nested inside layout code.
        component.setWidth(width);
        component.setHeight(height);
        return component;
    }

    /**
     * Set focus tabIndex.
     *
     * @param component
     * @param tabIndex
     * @return component
     */
    public static <T extends Component.Focusable> T tabIndex(T component, int tabIndex) {
        // Returns the component for chaining, as size does.
        component.setTabIndex(tabIndex);
        return component;
    }

    /**
     * Create text label (undefined width, PLAIN_TEXT)
     *
     * @param text
     * @return label
     */
    public static Label text(String text) {
        // Default text content mode shows markup literally, and undefined width makes the label as
        // wide as its text.
        Label label = new Label(text);
        label.setWidth(Sizeable.SIZE_UNDEFINED, Sizeable.UNITS_PIXELS);
        return label;
    }
}
