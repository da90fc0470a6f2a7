package net.sf.dorvitia.rhinodin.spring;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import net.sf.dorvitia.util.RUtil;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * a Vaadin {@link ComponentContainer}FactoryBean (spring) that wrapping a Vaadin based
 * classes ({@link com.vaadin.ui.ComponentContainer}).
 * configuration (spring) parameters:
 * <table>
 *     <thead>
 *         <tr> <th></th><th>class</th> <th>property</th><th>constructor</th> </tr>
 *     </thead>
 *      <tbody>
 *      <tr>  <td>1</td> <td>class</td> <td>N/A</td>  <td>class (required)</td> </tr>
 *      <tr>  <td>2</td> <td>parent</td> <td>N/A</td>  <td>Vaadin {@link com.vaadin.ui.ComponentContainer}</td></tr>
 *      <tr>  <td>3</td> <td>N/A</td> <td>parent (optional)</td>  <td>N/A</td></tr>
 *      <tr>  <td>4</td> <td>parent</td> <td>parent</td> <td>N/A (probably error)</td></tr>
 *      <tr>  <td>5</td> <td>parent</td> <td>N/A</td>  <td>parent Vaadin {@link com.vaadin.ui.ComponentContainer}</td></tr>
 *      <tr>  <td>6</td> <td>N/A</td> <td>bean name (optional)</td> <td>no impact</td></tr>
 *      <tr>  <td>7</td> <td>N/A</td> <td>add, {@link #setAdd(java.lang.Iterable)}</td> <td>no impact</td></tr>
 *      <tr>  <td>8</td> <td>N/A</td> <td>listen  {@link #setListen(java.lang.Iterable)}</td> <td>no impact</td></tr>
 *      <tr>  <td>9</td> <td>N/A</td> <td>{@linkplain #setExpandRatio(java.util.Map) expand ratio}</td> <td>no impact</td></tr>
 *      <tr>  <td>10</td> <td>N/A</td> <td>{@linkplain #setComponentAlignment(java.util.Map) component Alignment}</td> <td>no impact</td></tr>
 *      </tbody>
 * </table>
 *
 * @param <T> the sub class of {@link ComponentContainer} to wrap int the factory.
 */

public class SpringVaadinAdapter<T extends ComponentContainer> implements FactoryBean, Serializable, BeanNameAware, InitializingBean {

  //------------------------------------------ instance attributes --------------------------------
  private final T main;
  /**
   * Starts as an empty map rather than null, while componentAlignment stays null until its setter
   * runs.
   */
  private Map<Component, Number> expandRatio = Collections.emptyMap();
  private Map<Component, Alignment> componentAlignment;

  //----------------------------------------- instance methods ------------------------------------
  /**
   * construct the spring bean with the class to wrap.
   *
   * @param mainClass a new instance of mainClass is used
   *                  as the wrapped instance.
   */
  public SpringVaadinAdapter(final Class<T> mainClass) {
    // Spring's instantiateClass needs a concrete class with an accessible no-arg constructor and
    // throws BeanInstantiationException otherwise.
    main = BeanUtils.instantiateClass(mainClass);
  }

  /**
   * construct the spring bean with an instance of {@link #main}
   *
   * @param main the instance to wrap
   */
  public SpringVaadinAdapter(final T main) {
    this.main = main;
  }

  /**
   * use as the {@linkplain ComponentContainer#setDebugId(java.lang.String) debugId}.
   *
   * @param name the name of the bean
   */
  @Override
  public void setBeanName(final String name) {
    // Spring calls this after normal properties are set and before afterPropertiesSet. Example:
    // bean "menu" wrapping a VerticalLayout gets debug id "bn_menu_VerticalLayout".
    main.setDebugId("bn_" + name + '_' + main.getClass().getSimpleName());
  }

  /**
   * sets the components(children) of the wrapped class
   *
   * @param addComponents the to add.
   */
  public void setAdd(final Iterable<Component> addComponents) {
    // Components are added in iteration order, and each is added once per occurrence in the
    // iterable.
    for (Component c : addComponents) {
      main.addComponent(c);
    }
  }

  /**
   * introspect the listeners (for object({@link #main} method 'addListener'
   * and register each listener 
   *
   * @param anyListeners the listeners to add.
   * @throws IllegalArgumentException illegal listeners or no method found for
   *                                  those listeners
   */
  @SuppressWarnings("unchecked")
  public void setListen(final Iterable<? extends Serializable> anyListeners) throws IllegalArgumentException {
    Class<? extends ComponentContainer> mainClass = main.getClass();
    for (final Serializable listener : anyListeners) {
      final Method m;
      try {
        // The container needs a public addListener whose one parameter type, such as a listener
        // interface, accepts the listener.
        m = findAddListener(mainClass, listener);
      } catch (NoSuchMethodException e) {
        throw new IllegalArgumentException("addListener(" + listener.getClass().getName() + ") not found in " + main, e);
      }
      try {
        // An exception thrown inside addListener arrives wrapped in InvocationTargetException and
        // is rethrown as IllegalArgumentException.
        m.invoke(main, listener);
      } catch (InvocationTargetException e) {
        throw new IllegalArgumentException("Invoke " + main + ".addListener(" + listener + ") failed", e);
      } catch (IllegalAccessException e) {
        throw new IllegalArgumentException("Invoke " + main + ".addListener(" + listener + ") denied", e);
      }
    }
  }

  private static Method findAddListener(final Class<?> mainClass, final Object listener) throws NoSuchMethodException {
    for (Method m : mainClass.getMethods()) {
      if ("addListener".equals(m.getName()) && m.getParameterTypes().length == 1
              && m.getParameterTypes()[0].isInstance(listener)) {
        return m;
      }
    }
    throw new NoSuchMethodException("addListener(" + listener.getClass().getName() + ')');
  }

  /**
   * set the expand ratio (for each component)
   * see {@link com.vaadin.ui.HorizontalLayout#setExpandRatio(com.vaadin.ui.Component, float)}
   *
   * @param ratios the expand ratio in {@linkplain #afterPropertiesSet() }.
   */
  public void setExpandRatio(final Map<Component, Number> ratios) {
    // The type is checked when the property is injected, so a wrong container fails at
    // configuration time. The cast in afterPropertiesSet relies on this check.
    if (!(main instanceof AbstractOrderedLayout)) {
      throw new IllegalArgumentException("expandRatio can be used only with AbstractOrderedLayout descendants");
    }
    expandRatio = ratios;
  }

  /**
   * set the component alignment
   * See {@link com.vaadin.ui.AbstractOrderedLayout#setComponentAlignment(com.vaadin.ui.Component, com.vaadin.ui.Alignment)}
   * and {@link com.vaadin.ui.HorizontalLayout#setComponentAlignment(com.vaadin.ui.Component, com.vaadin.ui.Alignment)}
   *
   * @param alignment alignment over the component 
   */ 	
  public void setComponentAlignment(final Map<Component, Alignment> alignment) {
    // Same early check as for expandRatio; afterPropertiesSet casts to Layout.AlignmentHandler on
    // the strength of it.
    if (!(main instanceof Layout.AlignmentHandler)) {
      throw new IllegalArgumentException("componentAlignment can be used only with Layout.AlignmentHandler descendants");
    }
    this.componentAlignment = alignment;
  }

  /**
   * set the expand ratio (for each component)
   * <br>1. see {@link com.vaadin.ui.HorizontalLayout#setExpandRatio(com.vaadin.ui.Component, float)}
   * <br>2. set the component alignment
   * <br>2.1. see {@link com.vaadin.ui.AbstractOrderedLayout#setComponentAlignment(com.vaadin.ui.Component, com.vaadin.ui.Alignment)}
   * <br>2.2. {@link com.vaadin.ui.HorizontalLayout#setComponentAlignment(com.vaadin.ui.Component, com.vaadin.ui.Alignment)}
   * @throws Exception any problem in setting the ratio
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    
    // Ratios and alignments wait until every property is set. Vaadin rejects them for a component
    // that is not yet in the layout, and the "add" property may be injected after these maps.
    if (RUtil.hasLength(expandRatio)) {
      AbstractOrderedLayout aol = (AbstractOrderedLayout) main;

      for (Map.Entry<Component, Number> me : expandRatio.entrySet()) {
        // The configured Number is narrowed to float, e.g. Integer 1 becomes 1.0f.
        aol.setExpandRatio(me.getKey(), me.getValue().floatValue());
      }
    }
    if (RUtil.hasLength(componentAlignment)) {
      Layout.AlignmentHandler lah = (Layout.AlignmentHandler) main;
      for (Map.Entry<Component,Alignment> me : componentAlignment.entrySet()) {
	lah.setComponentAlignment(me.getKey(), me.getValue());
      }
    }
  }

  /**
   * set the container size to full
   * see {@link com.vaadin.ui.AbstractComponent#setSizeFull() }
   *
   * @param fullNotUndefined true if full , false to undefined
   */
  public void setSizeFull(final boolean fullNotUndefined) {
    if (fullNotUndefined) {
      main.setSizeFull();
    } else {
      main.setSizeUndefined();
    }
  }

  //--------------------------------------- interface FactoryBean -----------------------------------
  /**
   * @return the main instance that was passed to this factory
   * bean.
   */
  @Override
  public T getObject() {
    // Every call hands out the same wrapped instance.
    return main;
  }

  /**
   * @return the main instance class
   */
  @Override
  public Class<?> getObjectType() {
    // The runtime class of the wrapped instance, so Spring knows the exact type before getObject
    // is called.
    return main.getClass();
  }

  /** @return false (!) as noted in {@link FactoryBean#isSingleton() }
   */
  @Override
  public boolean isSingleton() {
    // Spring will not cache the product as a singleton, but getObject still returns the one
    // wrapped instance each time.
    return false;
  }
}
