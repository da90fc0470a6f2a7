package net.sf.dorvitia.util;

/**
 * An abstraction over DI container.
 */
public interface IContainerLink {

	/**
	 * Object aware of its DI container link and bean name.
	 */
	public interface CLAware {

		/**
		 * Set DI container link.
		 * @param containerLink  a link to DI container
		 */
		void setContainerLink(IContainerLink containerLink);
	
		/**
		 * Set the bean name under which this bean was registered in DI container.
		 * @param name	bean name in DI container
		 */
		void setBeanName(String name);

		/**
		 * @return the bean name under which this bean was registered in DI container
		 */
		String getBeanName();
	}

	/**
	 * Resolves to "net.sf.dorvitia.util.IContainerLink.REQUEST". Deriving it from the class name keeps
	 * the key unique and makes it follow the interface if it moves.
	 */
	public static final String REQUEST_CONTAINER_LINK_ATTRIBUTE = IContainerLink.class.getName() + ".REQUEST";

	/**
	 * Load a bean instance.
	 * @param <T>						returned type
	 * @param beanId					bean name in DI container
	 * @return							an instance requested
	 * @throws IllegalArgumentException if the container doesn't have a matching bean
	 */
	<T> T getBean(String beanId) throws IllegalArgumentException;

	/**
	 * Load a bean instance.
	 * @param <T>						returned type
	 * @param model						class of the instance requested
	 * @return							an instance requested
	 * @throws IllegalArgumentException if the container doesn't have a matching bean
	 */
	<T> T getBean(Class<T> model) throws IllegalArgumentException;

	/**
	 * Load a bean instance.
	 * @param <T>						returned type
	 * @param beanId					bean name in DI container
	 * @param model						class of the instance requested
	 * @return							an instance requested
	 * @throws IllegalArgumentException if the container doesn't have a bean with the given name and type
	 */
	<T> T getBean(String beanId, Class<T> model) throws IllegalArgumentException;

	/**
	 * Inject DI fields.
	 * @param bean						bean to autowire
	 * @throws IllegalArgumentException if the bean cannot be autowired
	 */
	void autowireBean(Object bean) throws IllegalArgumentException;

	/**
	 * Configure a bean instance.
	 * @param <T>						bean type
	 * @param bean						bean to configure
	 * @param beanId					bean name in DI container
	 * @return							the configured bean
	 * @throws IllegalArgumentException if the bean cannot be configured
	 */
	<T> T configureBean(T bean, String beanId) throws IllegalArgumentException;

	/**
	 * Get the DI container/factory object.
	 * @return						the underlying DI container
	 * */
	public Object getDIContainer();
}
