package net.sf.dorvitia.spring;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.NamedBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.scripting.ScriptCompilationException;
import org.springframework.scripting.ScriptFactory;
import org.springframework.scripting.ScriptSource;
import org.springframework.scripting.support.ResourceScriptSource;
import org.springframework.scripting.support.StaticScriptSource;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;

/**
 * define the properties
 * <table><caption>ordered parameters</caption>
 *  <thead><tr><td>parameter</td><td>name(java)</td><td>default</td><td>remark</td></tr></thead>
 *  <tbody>
 *      <tr><td>1</td><td>scriptSourceLocator</td><td>--</td><td>the Javascript file</td></tr>
 *      <tr><td>2</td><td>scriptInterfaces</td><td>--</td><td>the returned interfaces</td></tr>
 *      <tr><td>3</td><td>globalScript</td><td>null</td><td> get the global Javascript source(s)</td></tr>
 *      <tr><td>4</td><td>globals</td><td>null</td><td>global variables (key/value) to compile the script with</td></tr>
 *  </tbody>
 * </table>
 * JAVASCRIPT
 * <pre>
 * beanName   -&gt; (String)  the bean name (bean id).
 * Spring  -&gt; (Spring ApplicationContext).
 * </pre>
 */

public class JavaScriptFactory implements ScriptFactory,
        ApplicationContextAware, BeanNameAware, BeanClassLoaderAware, NamedBean {

  // ---------------------------------------- constant(static) attributes --------------------------------------------
  private static final int FIRST_LINE = 1; // first line in js is 1 (For error/debugging info)
  /**
   * No security domain is passed to Rhino for any evaluated script.
   */
  private static final Object NULL_SECURITY_DOMAIN = null;

  // ---------------------------------------- instance attributes ----------------------------------------------------
  private final String scriptSourceLocator;
  /**
   * May be null when built through JavaScriptFactoryEx's single-argument constructor.
   */
  private final Class<?>[] scriptInterfaces;

  /**
   * Built once by initJs and shared by every object this factory creates; each object's own scope
   * inherits from it.
   */
  private volatile Scriptable sharedScope;
  private String globalScript; // scripts that are shared between all context(session)
  private Map<String, ?> globals;
  private Map<String,?> properties;

  private String beanName;
  private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();
  private ApplicationContext applicationContext;

  // ---------------------------------------- Constructors -----------------------------------------------------------
  public JavaScriptFactory(final String scriptSourceLocator, final Class<?> scriptInterface) {
    this(scriptSourceLocator, new Class[]{scriptInterface});
  }

  public JavaScriptFactory(final String scriptSourceLocator, final Class[] scriptInterfaces) {
    // Assert.hasText rejects null, empty and whitespace-only locators with
    // IllegalArgumentException.
    Assert.hasText(scriptSourceLocator, "'scriptSourceLocator' must not be empty @" + this);
    // Trimmed so surrounding whitespace from configuration does not reach the "inline:" test or
    // the resource lookup.
    this.scriptSourceLocator = scriptSourceLocator.trim();
    this.scriptInterfaces = scriptInterfaces;
  }

  public JavaScriptFactory(final String scriptSourceLocator, final Class[] scriptInterfaces, final String globalScript) {
    this(scriptSourceLocator, scriptInterfaces);
    setGlobalScript(globalScript);
  }

  public JavaScriptFactory(final String scriptSourceLocator, final Class[] scriptInterfaces, final String globalScript, final Map<String, ?> globalProperties) {
    this(scriptSourceLocator, scriptInterfaces);
    setGlobalScript(globalScript);
    setGlobals(globalProperties);
  }

  public String getScriptSourceLocator() {
    return scriptSourceLocator;
  }

  public Class[] getScriptInterfaces() {
    return scriptInterfaces;
  }

  @Override
  public boolean requiresConfigInterface() {
    // Spring has to generate a config interface because the script itself declares no Java
    // signatures.
    return true;
  }

  // ---------------------------------------- ScriptFactory ---------------------------------------

  @Override
  public Object getScriptedObject(final ScriptSource actualScriptSource,
          final Class[] interfacesImplementedByScript)
          throws IOException, ScriptCompilationException {

    // Interfaces supplied by Spring take precedence; null or an empty array falls back to those
    // given at construction.
    final Class<?>[] intf = (interfacesImplementedByScript != null && interfacesImplementedByScript.length != 0)
            ? interfacesImplementedByScript : scriptInterfaces;

    return createJavaScriptObject(actualScriptSource.getScriptAsString(), intf);
  }

  /**
   * create a Java Object from the Javascript source (text)
   * <br>the script is evaluated (on a scope derived from the shared scope)
   * 	<br>all properties&lt;key,value&gt; set to the evaluated script
   * 	<br>for each <code>key</code> (setter) or <code>key</code>:
   * 		<br><code>setKey(value)</code> 
   * 		<br><code>key(value)</code>
   * the properties evaluation order is random (java.util.Map)
   *
   * @param scriptSource the javascript source code
   * @param interfaces the interfaces to be implemented by the evaluated script (See {@link ScriptFactory#getScriptInterfaces()}
   * @return a new object
   */
  public Object createJavaScriptObject(final String scriptSource, final Class<?> ... interfaces) {
    // The shared scope is built on first use and captures the application context and bean name at
    // that moment, so both must already be injected.
    initJs();
    
    // Context.enter binds a Rhino context to the current thread and must be paired with the exit
    // in the finally block.
    final Context context = Context.enter();
    try {
      
      // Each object gets a fresh scope. With sharedScope as its prototype, globals are read
      // through it. With no parent it is a top-level scope, so variables the script defines land
      // here and not in the shared scope.
      Scriptable threadScope = context.newObject(sharedScope);
      threadScope.setPrototype(sharedScope);
      threadScope.setParentScope(null);

      // The bean name is used as the source name in Rhino error messages, with lines counted from
      // 1.
      Object o = context.evaluateString(threadScope, scriptSource, getBeanName(), FIRST_LINE, NULL_SECURITY_DOMAIN);
      // inject all property if required.
      if (getProperties() != null && o instanceof Scriptable) {
	for (Map.Entry<String, ?> me : getProperties().entrySet()) {
	  Scriptable scriptable = (Scriptable) o;
	  // Example: key "timeout" is tried as "setTimeout" first, then as "timeout". An empty key
	  // fails at charAt(0).
	  String propertyName = me.getKey().trim();
	  String setterName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
          
	  // walk up the prototype chain until the setter or the property is found
	  while (!scriptable.has(setterName, scriptable) && !scriptable.has(propertyName, scriptable)) {

	    // A null prototype means neither name exists anywhere on the chain.
	    scriptable = scriptable.getPrototype();

	    if (scriptable == null) {
	      throw new ScriptCompilationException(o + "# can't inject property: " + propertyName + " (with value " + me.getValue() + ')');
	    }
	  }

  	  // The setter wins over a same-named member. The call below uses the evaluated object as
  	  // "this", wherever on the chain the name was found.
  	  Object function = scriptable.get(setterName, scriptable);
          if (function == null || UniqueTag.NOT_FOUND.equals(function)) {
	    function = scriptable.get(propertyName, scriptable);
	  }

          // A member that is found but is not a function fails with ClassCastException at the cast
          // to Callable below.
          if (UniqueTag.NOT_FOUND.equals(function)) {
  	    throw new ScriptCompilationException(o + "# can't inject property: " + propertyName);
	  }
          ((Callable) function).call(context,threadScope, (Scriptable) o, new Object[] { me.getValue() });
	}
      }
          
      // special case, compiled to bare values, e.g. a class literal.
      if (o instanceof Wrapper) {
          // A wrapped Java object produced by the script is handed back unwrapped, and the
          // interfaces are ignored.
          return ((Wrapper) o).unwrap();
      } else if (o instanceof String || o instanceof Number
                    || o instanceof Date || o instanceof Boolean
                    || o instanceof Class) {
        // Plain values are returned as they are, whatever interfaces were requested.
        return o;
      } else if (!ObjectUtils.isEmpty(interfaces)) {  // if object already implements all of the requested
          // interfaces revert to it directly, without a proxy on the object.
        boolean alreadydone = true;
        // The proxy is skipped only when the result already implements every requested interface.
        for (Class<?> i : interfaces) {
          if (!i.isInstance(o)) {
            alreadydone = false;
            break;
          }
        }
        if (alreadydone) {
          return o;
        }
      }

      // Any other result, including null, is rejected; only a plain script object can be turned
      // into a proxy.
      if (!(o instanceof NativeObject)) {
        throw new ScriptCompilationException("Compilation of JavaScript returned '"
                + o + (o != null ? ": " + o.getClass() : ""));
      }

      // Each proxy call enters its own Rhino context and resolves names through this object's
      // scope.
      return (Proxy.newProxyInstance(beanClassLoader, interfaces,
                    new JsObjectMethodInvocationHandler((NativeObject) o,threadScope)));

    } finally {
      Context.exit();
    }

  }

  // ---------------------------------------- attributes accessor ----------------------------------

  /**
   * get the global variables for the script invocation
   * @return the global variables (key/value)
   */
  public Map<String, ?> getGlobals() {
    return globals;
  }

  /**
   * set the global variables for the script invocation
   * @param shProps the global variables (key/value)
   */
  void setGlobals(final Map<String, ?> shProps) {
    this.globals = shProps;
  }

  public String getGlobalScript() {
    return globalScript;
  }

  void setGlobalScript(String script) throws IllegalArgumentException {
    // Null stays null; a blank script trims to empty, and initJs then skips it.
    this.globalScript = (script != null) ? script.trim() : null;
  }

  public Class getScriptedObjectType(final ScriptSource scriptSource) {
    // The type is not known before the script is evaluated.
    return null;
  }

  public boolean requiresScriptedObjectRefresh(final ScriptSource scriptSource) {
    // Refresh follows whether the script source reports itself modified.
    return scriptSource.isModified();
  }

  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public void setBeanName(final String name) {
    beanName = name;
  }

  @Override
  public String getBeanName() {
    return beanName;
  }

  public void setBeanClassLoader(ClassLoader classLoader) {
    beanClassLoader = classLoader;
  }

  public void setProperties(final Map<String,?> jsObjProperties) {
    properties = jsObjProperties;
  }

  public Map<String,?> getProperties() {
    return properties;
  }

  // ---------------------------------------- instance Methods --------------------------------------------------------
  /**
   * return the object string and the bean name
   * @return a simple information representation of the bean.
   */
  @Override
  public String toString() {
    return "JavaScriptFactory: ["+getBeanName()+"] script source locator [" + getScriptSourceLocator() + ']';
  }

  /**
   * intercept method calls and search in a different scope for the method to use.
   */
  @SuppressWarnings("PackageVisibleInnerClass")
  static class JsObjectMethodInvocationHandler implements InvocationHandler {

    private final NativeObject nativeObject;
    private final Scriptable scope;

    JsObjectMethodInvocationHandler(final NativeObject nativeObject,final Scriptable scope) {
      this.nativeObject = nativeObject;
      this.scope = scope;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Context context = Context.enter();
      try {

        Scriptable nativeObject = this.nativeObject;
        
        // walk up the prototype chain until the method is found
        while (!nativeObject.has(method.getName(),nativeObject)) {
          // Reaching the end of the prototype chain means no object on it defines the method.
          nativeObject = nativeObject.getPrototype();
          if (nativeObject == null) {
            // Without a script method of that name, equals and hashCode answer by identity, as
            // Object's do.
            if (ReflectionUtils.isEqualsMethod(method)) {
              return proxy == args[0];
            }
            if (ReflectionUtils.isHashCodeMethod(method)) {
              return System.identityHashCode(proxy);
            }
            throw new ScriptCompilationException(this.nativeObject + "# method not found: " + method.getName());
          }
        }
        
        Object function = nativeObject.get(method.getName(),nativeObject);
        if (UniqueTag.NOT_FOUND.equals(function)) {
          throw new ScriptCompilationException("Method not found: " + method.getName());
        }
        
        // The per-object scope is passed so that globals from the shared scope resolve inside the
        // function, which runs with the object itself as "this", as in JavaScript.
        final Object o = ((Callable) function).call(context,scope, this.nativeObject, args);

        // A JavaScript function that returns nothing yields undefined, which becomes null. For a
        // primitive return type the proxy then throws NullPointerException.
        if (o instanceof Undefined) {
          return null;
        }
        
        // The result is converted to the declared Java return type of the interface method.
        return Context.jsToJava(o, method.getReturnType());
      } finally {
        Context.exit();
      }
    }
  }

  /**
   * init the JS engine
   * <br>(1) set the global variables to the shared scope
   * <br>(2) compile the global scripts on the shared scope
   *
   */
  protected void initJs() {
    // Fast path without locking once the shared scope exists; the check is repeated under the
    // lock.
    if (sharedScope != null) { // inited earlier
      return;
    }
    synchronized (this) {
      if (sharedScope != null) { // already inited
        return;
      }

      final Context cx = Context.enter();
      try {
        cx.initStandardObjects();
        // ImporterTopLevel gives scripts importPackage and importClass on top of the standard
        // objects.
        final Scriptable sharedScope = new ImporterTopLevel(cx);

      // injection spring artifacts to the javascript scope
        ScriptableObject.putProperty(sharedScope, "Spring",
                                     Context.javaToJS(getApplicationContext(),sharedScope));
        // Captured once at first use; a later setBeanName does not reach the shared scope.
        ScriptableObject.putProperty(sharedScope, "beanName",
                                     Context.javaToJS(getBeanName(),sharedScope));

        if (!(globals == null || globals.size() == 0)) {
          for (Map.Entry<String, ?> me : globals.entrySet()) {
              Object value = me.getValue();

              // Strings, Booleans and Scriptables are stored as they are, and a Character becomes
              // a one-character string. Everything else, numbers included, goes through the
              // context's wrap factory.
              if (!(value instanceof String || value instanceof Boolean || value instanceof Scriptable))  {
                if(value instanceof Character)   {
                  value = String.valueOf(((Character)value).charValue());
                } else {
                  value = cx.getWrapFactory().wrap(cx, sharedScope, value, null);
                }
              }
              // Keys are trimmed, so " x" and "x" name the same global and the later entry
              // overwrites the earlier one.
              ScriptableObject.putProperty(sharedScope, me.getKey().trim(), value);
          }
        }

        if (!(globalScript == null || globalScript.length() == 0)) {
          final String actualGlobalScript;
          try {  // script source locator can be string or resource (inline:....)
            // The global script is a locator like the main one, either "inline:" text or a
            // resource location.
            actualGlobalScript = convertToScriptSource(getBeanName(), globalScript, getApplicationContext()).getScriptAsString();
          } catch (IOException e) {
            throw new IllegalArgumentException("Can't read global script: '" + globalScript + "' @" + this, e);
          }
          // Evaluated once in the shared scope, so its top-level definitions are visible to every
          // object this factory creates.
          cx.evaluateString(sharedScope, actualGlobalScript, getBeanName() + ".global", FIRST_LINE, NULL_SECURITY_DOMAIN);
        }
        // Published only now, with its globals and global script in place.
        this.sharedScope = sharedScope;
      } finally {
        Context.exit();
      }
    }
  }

  protected ScriptSource convertToScriptSource(final String beanName,
          final String scriptSourceLocator,
          final ResourceLoader resourceLoader) {
    // Example: "inline:var x = 1;" yields the source "var x = 1;". Anything without the prefix is
    // loaded as a resource through the resource loader.
    if (scriptSourceLocator.startsWith("inline:")) {
      return new StaticScriptSource(scriptSourceLocator.substring("inline:".length()), beanName);
    }
    return new ResourceScriptSource(resourceLoader.getResource(scriptSourceLocator));
  }
}
