package net.sf.dorvitia.rhinodin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.util.Map;

import net.sf.dorvitia.rhinodin.spring.ServletTestSupport;

import org.junit.Test;

public class ScriptApplicationTest extends ServletTestSupport {

	@Test
	public void scriptsBuildTheMainWindowAtStartAndRunAgainOnRequest() throws Exception {
		initServletWith("script-app.xml");
		get();
		ScriptApplication app = (ScriptApplication) app();
		Window w = app.getMainWindow();
		assertEquals("Hello, World", w.getCaption());
		assertEquals("/ true true true true []", ((Label) w.getComponentIterator().next()).getValue());

		RI.setApplication(app);
		try {
			assertEquals("Hello World", ((Map<?, ?>) app.obj("rhinodin/answer.js")).get("answer").toString());
			assertEquals("Hello World", ((Map<?, ?>) app.eval("rhinodin/none.js, rhinodin/answer.js")).get("answer").toString());
			try {
				app.eval("rhinodin/fail.js");
				fail();
			} catch (IllegalStateException expected) {
				assertTrue(expected.getMessage().contains("'rhinodin/fail.js'"));
			}
		} finally {
			RI.resetApplication();
		}
		assertSame(app, app.getLink());
	}
}
