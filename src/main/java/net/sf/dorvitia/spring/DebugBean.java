package net.sf.dorvitia.spring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

/**
 * <p>Use the {@link #proxy(java.lang.Class)  proxy} method
 * to create proxies to a interface.
 * <p>Intercept all method call, if the method is the object methods
 * (hashCode, toString, equals) the class methods are executed, otherwise, returns the
 * fixed value.
 * <p>Note: no input or output filter exists.
 */
@SuppressWarnings("unchecked")
public class DebugBean implements BeanClassLoaderAware, InitializingBean {
  // -------------------------------- class attributes ---------------------------------------
  static Logger log = LoggerFactory.getLogger(DebugBean.class);

  // -------------------------------- instance attributes ------------------------------------
  private ClassLoader beanClassLoader;

  // -------------------------------- instance methods ----------------------------------------
  @Override
  public void setBeanClassLoader(final ClassLoader classLoader) {
    this.beanClassLoader = classLoader;
  }

  /**
   * proxy() passes beanClassLoader to Proxy, so this fallback must run before proxy() when the
   * container supplied no loader.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    if (beanClassLoader == null) {
      beanClassLoader = ClassUtils.getDefaultClassLoader();
    }
  }

  /**
   * proxy to intercept method calls and fake all methods except the
   * object methods hashCode, toString and equals
   * @param <T> the required type of the proxy
   * @param intf the interface (what is proxied)
   * @param returnValue the value to return if the interface, !=toString/hashCode/equals
   * @return a proxy (an instance) to the interface
   */
  public <T> T proxy(final Class<T> intf, final Object returnValue) {

    // The proxy implements only intf, which must be an interface or Proxy.newProxyInstance throws
    // IllegalArgumentException.
    return (T) Proxy.newProxyInstance(beanClassLoader,
            new Class[]{intf},
            new DebugBeanInvocationHandler(returnValue, intf.getName()));

  }

  /**
   * proxy to intercept method calls and fake all methods except the
   * object methods hashCode, toString and equals
   * @param <T> the required type of the proxy
   * @param intf the interface (what is proxied)
   * @return a proxy (an instance) to the interface
   */
  public <T> T proxy(final Class<T> intf) {
    // Every faked method returns null; a method with a primitive return type then fails in the
    // proxy with NullPointerException.
    return proxy(intf, null);
  }

  @SuppressWarnings("PackageVisibleInnerClass")
  static class DebugBeanInvocationHandler implements InvocationHandler {
    private final Object returnValue;

    private static final String SET_BEAN_NAME = "setBeanName";
    private String name;

    DebugBeanInvocationHandler(final Object returnValue, final String intfname) {
      this.returnValue = returnValue;
      // Example: java.lang.Runnable with return value 42 gives
      // "DebugBean.java.lang.Runnable:[42]", the identity used by hashCode, toString and equals.
      name = "DebugBean." + intfname + ":[" + returnValue + ']';
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      final String methodName = method.getName();
      if (log.isDebugEnabled()) {
        log.trace(name + '.' + methodName + '(' + Arrays.toString(args) + ')');
      }

      // Calls are matched by method name alone, so any interface method called hashCode, toString
      // or equals is routed here as well.
      if ("hashCode".equals(methodName)) {
        return name.hashCode();
      }
      if ("toString".equals(methodName)) {
        return name;
      }
      if ("equals".equals(methodName)) {
        return name.equals(String.valueOf(args[0]));
      }

      // Every other method, setters included, ignores its arguments and returns the same fixed
      // value.
      return returnValue;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
