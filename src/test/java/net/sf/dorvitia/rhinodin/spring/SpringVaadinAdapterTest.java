/*
 * Builds a horizontal layout from a Spring XML file and checks what the file is expected to set on
 * it: the child components and their order, the expand ratio, the alignment, the size, the debug
 * id and the click listener. The try-with-resources closes the context before the adapter checks
 * run, because those checks need no Spring context. The adapter is then tried on a CssLayout with
 * settings that the layout cannot take.
 */
package net.sf.dorvitia.rhinodin.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;

import java.util.Collections;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringVaadinAdapterTest {

	@Test
	public void buildsALayoutFromSpringXml() {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("rhinodin/vaadin-beans.xml")) {
			HorizontalLayout menu = context.getBean("menu", HorizontalLayout.class);
			// The plain lookup must return the very same instance, so the menu is expected to be a
			// single shared bean.
			assertSame(menu, context.getBean("menu"));
			Component ok = context.getBean("ok", Component.class);
			Component label = context.getBean("label", Component.class);
			assertSame(ok, menu.getComponent(0));
			assertSame(label, menu.getComponent(1));
			// A delta of 0 means the float must match exactly.
			assertEquals(1f, menu.getExpandRatio(label), 0f);
			assertEquals(Alignment.MIDDLE_RIGHT, menu.getComponentAlignment(ok));
			assertEquals(100f, menu.getWidth(), 0f);
			assertEquals(Sizeable.UNITS_PERCENTAGE, menu.getHeightUnits());
			assertEquals("bn_menu_HorizontalLayout", menu.getDebugId());
			assertTrue(menu.getListeners(com.vaadin.event.LayoutEvents.LayoutClickEvent.class)
					.contains(context.getBean("clicks", LayoutClickListener.class)));
		}
		SpringVaadinAdapter<CssLayout> css = new SpringVaadinAdapter<CssLayout>(new CssLayout());
		try {
			// Even an empty map is rejected, so the check is on the kind of layout and not on the
			// map's entries.
			css.setExpandRatio(Collections.<Component, Number>emptyMap());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A string that resolves to no listener is rejected with IllegalArgumentException
			// rather than ignored.
			css.setListen(Collections.singletonList("no listener"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
