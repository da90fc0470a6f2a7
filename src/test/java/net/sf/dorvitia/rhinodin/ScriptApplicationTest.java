/*
 * Runs ScriptApplication's scripts through a Spring-configured servlet and through evalScript
 * directly. The first test checks the main window the start scripts build, then calls obj and eval
 * while the application is bound with RI.setApplication. The second test replaces getScriptReader
 * and the engine to check that every reader is closed, including the reader of the script that
 * fails.
 */
package net.sf.dorvitia.rhinodin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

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

		// Binds the application for the obj and eval calls; the finally block unbinds it.
		RI.setApplication(app);
		try {
			assertEquals("Hello World", ((Map<?, ?>) app.obj("rhinodin/answer.js")).get("answer").toString());
			// Several names in one string, separated by a comma, and the result of the last script
			// is returned.
			assertEquals("Hello World", ((Map<?, ?>) app.eval("rhinodin/none.js, rhinodin/answer.js")).get("answer").toString());
			try {
				app.eval("rhinodin/fail.js");
				fail();
			} catch (IllegalStateException expected) {
				// A failing script is reported as an IllegalStateException whose message names the
				// script in quotes.
				assertTrue(expected.getMessage().contains("'rhinodin/fail.js'"));
			}
		} finally {
			RI.resetApplication();
		}
		// The application serves as its own script link.
		assertSame(app, app.getLink());
	}

	@Test
	public void eachScriptReaderIsClosedWhetherTheScriptRunsOrFails() {
		final List<String> closed = new ArrayList<String>();
		ScriptApplication app = new ScriptApplication() {
			@Override
			protected Reader getScriptReader(final String scriptName) {
				// Each reader records its script name when it is closed.
				return new StringReader("") {
					@Override
					public void close() {
						closed.add(scriptName);
						super.close();
					}
				};
			}
		};
		// an engine that, unlike Rhino's, leaves the reader open; it fails the script named fail.js
		ScriptEngine engine = (ScriptEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ScriptEngine.class }, (proxy, method, args) -> {
					if ("fail.js".equals(((Bindings) args[1]).get(ScriptEngine.FILENAME))) {
						throw new ScriptException("failed");
					}
					return null;
				});
		try {
			// ok.js runs and fail.js throws; the failure surfaces as IllegalStateException, and
			// both readers are expected to have been closed, in order.
			app.evalScript(engine, new SimpleBindings(), Arrays.asList("ok.js", "fail.js"));
			fail();
		} catch (IllegalStateException expected) {
			assertEquals(Arrays.asList("ok.js", "fail.js"), closed);
		} finally {
			RI.resetApplication();
		}
	}
}
