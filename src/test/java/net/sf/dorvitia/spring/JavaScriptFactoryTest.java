/*
 * Loads scripted beans from a Spring XML file and checks the objects JavaScriptFactory produces.
 * It covers script beans made through Spring's script factory post-processor, and proxies that
 * call the script with the scripted object as "this". It also covers factory beans whose objects
 * are built from a scripted prototype, and a debug stub that stands in for an interface. JUnit
 * creates a new test instance for each test, so every test gets a fresh context, and the @After
 * method closes it.
 */
package net.sf.dorvitia.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.scripting.ScriptCompilationException;

public class JavaScriptFactoryTest {
	private final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("rhinodin/js-beans.xml");

	@After
	public void close() {
		context.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scriptedBeansThroughTheScriptFactoryPostProcessor() {
		Function<String, String> greeter = context.getBean("greeter", Function.class);
		// The greeting carries the bean name and a flag as well as the argument, so the script
		// also sees what Spring set on it.
		assertEquals("Hi Ada scriptFactory.greeter true", greeter.apply("Ada"));
		assertEquals("plain", context.getBean("plain"));
		assertEquals(ArrayList.class, context.getBean("javaObject").getClass());
		try {
			// A script that evaluates to null cannot become a Runnable and is rejected with
			// ScriptCompilationException.
			new JavaScriptFactory("inline:null", Runnable.class).createJavaScriptObject("null", Runnable.class);
			fail();
		} catch (ScriptCompilationException expected) {
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scriptedProxiesCallWithTheObjectAsThisAndAnswerEqualsAndHashCode() {
		assertEquals(10, ((Number) context.getBean("account", Supplier.class).get()).intValue());
		// a <property> reaches the script's setter through Spring's config interface
		assertEquals("Hi Ada", context.getBean("named", Supplier.class).get());
		assertTrue(context.getBean("events", List.class).contains("ContextRefreshedEvent"));

		LayoutClickListener listener = context.getBean("clickListener", LayoutClickListener.class);
		// equals and hashCode on the proxy must be consistent, so two references to one listener
		// make a set of size 1.
		assertTrue(listener.equals(listener));
		assertFalse(listener.equals(context.getBean("account")));
		assertEquals(1, new HashSet<Object>(Arrays.asList(listener, listener)).size());
		HorizontalLayout layout = new HorizontalLayout();
		Label label = new Label();
		layout.addComponent(label);
		layout.addListener(listener);
		Map<String, Object> click = new HashMap<String, Object>();
		click.put("mouseDetails", "1,10,10,false,false,false,false,8,5,5");
		click.put("component", label);
		// changeVariables with a "layout_click" variable makes the layout fire a click event for
		// the label to the scripted listener, and the script sets the label's caption.
		layout.changeVariables(layout, Collections.<String, Object>singletonMap("layout_click", click));
		assertEquals("clicked", label.getCaption());
	}

	@Test
	public void scriptedBeansAsAFactoryBean() throws Exception {
		IntSupplier counter = context.getBean("counter", IntSupplier.class);
		// Each call adds 5. Because "counter" gives a new object per lookup, each object starts
		// from zero, while "singleCounter" is shared.
		assertEquals(5, counter.getAsInt());
		assertEquals(10, counter.getAsInt());
		assertNotSame(counter, context.getBean("counter"));
		assertSame(context.getBean("singleCounter"), context.getBean("singleCounter"));
		// step's setter is on the prototype, limit's on the object itself
		IntSupplier limited = context.getBean("limitedCounter", IntSupplier.class);
		assertEquals(5, limited.getAsInt());
		assertEquals(10, limited.getAsInt());
		// The third call gives 12 rather than 15, so the limit set on the object caps the count.
		assertEquals(12, limited.getAsInt());
		ObjectFactory<?> objects = context.getBean("counterFactory", ObjectFactory.class);
		// Each getObject call builds a fresh counter, so both first calls return 5.
		assertEquals(5, ((IntSupplier) objects.getObject()).getAsInt());
		assertEquals(5, ((IntSupplier) objects.getObject()).getAsInt());
		try {
			// A missing property fails at creation, with ScriptCompilationException as the deepest
			// cause.
			context.getBean("missingProperty");
			fail();
		} catch (BeanCreationException expected) {
			assertTrue(expected.getMostSpecificCause() instanceof ScriptCompilationException);
		}
		try {
			// A missing method is not noticed at creation; it fails only when the method is
			// called.
			context.getBean("missingMethod", IntSupplier.class).getAsInt();
			fail();
		} catch (ScriptCompilationException expected) {
		}
	}

	@Test
	public void debugBeanStandsInForAnInterface() {
		Supplier<?> stub = context.getBean("stub", Supplier.class);
		assertEquals("42", stub.get());
		// toString has the form "DebugBean.<interface name>:[<value>]", and hashCode and equals
		// both follow that string, so the stub even equals the bare string.
		assertEquals("DebugBean.java.util.function.Supplier:[42]", stub.toString());
		assertEquals(stub.toString().hashCode(), stub.hashCode());
		assertTrue(stub.equals("DebugBean.java.util.function.Supplier:[42]"));
		assertTrue(Collections.singletonList(stub).contains(stub));
		// A stub set up for null returns null from get.
		assertNull(context.getBean("nullStub", Supplier.class).get());
	}
}
