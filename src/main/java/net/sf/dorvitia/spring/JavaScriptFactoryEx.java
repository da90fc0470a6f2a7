package net.sf.dorvitia.spring;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ObjectUtils;

/**
 * define the properties
 * <table><caption>ordered parameters</caption>
 *  <thead><tr><td>parameter</td><td>name(java)</td><td>default</td><td>remark</td></tr></thead>
 *  <tbody>
 *      <tr><td>1</td><td>scriptSourceLocator</td><td>--</td><td>the Javascript file</td></tr>
 *      <tr><td>2</td><td>scriptInterfaces</td><td>--</td><td>the returned interfaces</td></tr>
 *      <tr><td>3</td><td>globalScript</td><td>null</td><td> get the global Javascript source(s)</td></tr>
 *      <tr><td>4</td><td>globals</td><td>null</td><td>global variables (key/value) to compile the script with</td></tr>
 *      <tr><td>5</td><td>singleton</td><td>false</td><td>whether this factory bean reports itself as a singleton</td></tr>
 *      <tr><td>6</td><td>objectFactoryCreatingFactoryBean</td><td>false</td><td>true enable FactoryBean for object factory</td></tr>
 *  </tbody>
 * </table>
 * JAVASCRIPT
 * <pre>
 * beanName   -&gt; (String)  the bean name (bean id).
 * Spring  -&gt; (Spring ApplicationContext).
 * </pre>
 */
@SuppressWarnings("UnusedDeclaration")
public class JavaScriptFactoryEx implements FactoryBean, ApplicationContextAware, BeanNameAware, BeanClassLoaderAware {

  private final JavaScriptFactory jsf;

  private boolean singleton;
  private boolean objectFactoryCreatingFactoryBean;

  // ====================================================== constructors methods =====================================
  public JavaScriptFactoryEx(final String scriptSourceLocator) {
    // With no interfaces, getObjectType reports null unless objectFactoryCreatingFactoryBean is
    // set.
    this(scriptSourceLocator, (Class[]) null);
  }

  public JavaScriptFactoryEx(final String scriptSourceLocator, final Class<?> scriptInterface) {
    this(scriptSourceLocator, new Class[]{scriptInterface});
  }

  public JavaScriptFactoryEx(final String scriptSourceLocator, final Class<?>[] scriptInterfaces) {
    // The wrapped factory holds all script state, and its constructor rejects a blank locator.
    jsf = new JavaScriptFactory(scriptSourceLocator, scriptInterfaces);
  }

  // ------------------------ delegation methods for attributes
  public String getScriptSourceLocator() {
    return jsf.getScriptSourceLocator();
  }

  public Class<?>[] getScriptInterfaces() {
    return jsf.getScriptInterfaces();
  }

  public Map<String, ?> getGlobals() {
    return jsf.getGlobals();
  }

  public void setGlobals(Map<String, ?> shProps) {
    jsf.setGlobals(shProps);
  }

  public String getGlobalScript() {
    return jsf.getGlobalScript();
  }

  public void setGlobalScript(String script) {
    jsf.setGlobalScript(script);
  }

  public Map<String,?> getProperties() {
    return jsf.getProperties();
  }

  public void setProperties(final Map<String,?> jsObjProperties) {
    jsf.setProperties(jsObjProperties);
  }

  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    jsf.setApplicationContext(applicationContext);
  }

  @Override
  public void setBeanName(final String name) {
    jsf.setBeanName(name);
  }

  @Override
  public void setBeanClassLoader(ClassLoader classLoader) {
    jsf.setBeanClassLoader(classLoader);
  }

  @Override
  public String toString() {
    return "JavaScriptFactoryEx: ["+jsf.getBeanName()+"] script source locator [" + jsf.getScriptSourceLocator() + ']';
  }

  // -------------------------------------------- delegation methods to real class
  public Object createJavaScriptObject(final String scriptSource, final Class<?> ... interfaces) {
    return jsf.createJavaScriptObject(scriptSource, interfaces);
  }
  //----------------------------------- FactoryBean

  /**
   * @return the evaluated script
   * @throws IllegalStateException if IOException was raised
   */
  protected Object runScript() {
    final String script;
    try { // script source locator can be string or resource (inline:....)
      // The script is read again on every call, so changes to the resource show up in the next
      // object created.
      script = jsf.convertToScriptSource(jsf.getBeanName(),getScriptSourceLocator(), jsf.getApplicationContext()).getScriptAsString();
    } catch (IOException e) {
      throw new IllegalStateException("Can't read script: '" + getScriptSourceLocator() + "' @" + this, e);
    }

    // Each call evaluates the script and returns a new object.
    return jsf.createJavaScriptObject(script, getScriptInterfaces());
  }

  @Override
  public Object getObject() throws Exception {
    // In this mode nothing is evaluated yet; every getObject on the returned ObjectFactory runs
    // the script again.
    if (objectFactoryCreatingFactoryBean) {
      return new ObjectFactory() {
        @Override
        public Object getObject() throws BeansException {
          return runScript();
        }
      };
    }
    // Evaluated directly; unless singleton is true, Spring calls this on every lookup.
    return runScript();
  }

  @Override
  public Class<?> getObjectType() {
    if (objectFactoryCreatingFactoryBean) {
      return ObjectFactory.class;
    } else {
      final Class<?> ii[] = getScriptInterfaces();
      // Only the first interface is reported. With none, null tells Spring the type is unknown
      // until the object is created.
      return ObjectUtils.isEmpty(ii) ? null : ii[0];
    }
  }

  @Override
  public boolean isSingleton() {
    // When true, Spring caches the first product. With the default false, every lookup reads and
    // evaluates the script again.
    return singleton;
  }

  /**
   * @param singleton whether this factory bean reports itself as a singleton
   */
  public void setSingleton(boolean singleton) {
    this.singleton = singleton;
  }

  /**
   * check if the factory create a factory bean Object
   * @return true only for {@link ObjectFactory}
   */
  public boolean isObjectFactoryCreatingFactoryBean() {
    return objectFactoryCreatingFactoryBean;
  }

  /**
   * set this instance to support {@link #getObject()}  return  value that is a factory bean (delegates to the evaluated script )
   * <br>if this property is false, {@link #getObject()}  return the evaluated script
   * @param value the value
   */
  public void setObjectFactoryCreatingFactoryBean(boolean value) {
    this.objectFactoryCreatingFactoryBean = value;
  }
}
