/*
 * Exercises RI's static helpers against a started RhinodinApplication: the per-thread application
 * lookup, background tasks on RI's executor, resource factories, property conversions, item and
 * container copying, and component and theme helpers. Most tests call bind. It starts an
 * application through ServletTestSupport.start, which opens and then ends its own request. It then
 * opens a second request on this thread so RI sees the application. After each test, unbind ends
 * that request if it is still open and always calls RI.resetApplication, so no application carries
 * over into the next test.
 */
package net.sf.dorvitia.rhinodin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.ObjectProperty;
import com.vaadin.data.util.PropertysetItem;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.dorvitia.rhinodin.spring.ServletTestSupport;
import net.sf.dorvitia.util.ANFutureTask;
import net.sf.dorvitia.util.RUtil;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RITest extends ServletTestSupport {

	/**
	 * Set by bind; unbind checks it before ending a request, so tests that never bind skip that
	 * step.
	 */
	private RhinodinApplication app;
	/**
	 * The request bind left open; unbind passes this same object to onRequestEnd.
	 */
	private MockHttpServletRequest request;

	/** Binds a started application and a request with context path "/ctx" to this thread. */
	private RhinodinApplication bind() throws Exception {
		// start ends its own request before returning, so the application is unbound here; the
		// request opened below binds it again.
		app = start(new RhinodinApplication(), request());
		app.setMainWindow(new Window("main"));
		request = request();
		// Gives RI.getPath and webAppResource a known context path to check against.
		request.setContextPath("/ctx");
		// Left open on purpose: the application stays bound to this thread until unbind ends the
		// request.
		app.onRequestStart(request, null);
		return app;
	}

	@After
	public void unbind() {
		// Ends the request only while this thread is still the application's request thread, so a
		// request the test already ended is not ended twice.
		if (app != null && app.isRequestThread()) {
			app.onRequestEnd(request, null);
		}
		// Clears RI's thread binding even when no request was opened.
		RI.resetApplication();
	}

	@Test
	public void theApplicationOfTheCurrentThread() throws Exception {
		// Started but no longer bound, so every lookup below is null, getPath falls back to "..",
		// and the lazy application throws IllegalStateException once it is used.
		start(new RhinodinApplication(), request());
		assertNull(RI.getApplication());
		assertNull(RI.getSession());
		assertNull(RI.getServletContext());
		assertNull(RI.getWebApplicationContext());
		assertEquals("..", RI.getPath());
		try {
			RI.getLazyApplication().getMainWindow();
			fail();
		} catch (IllegalStateException expected) {
		}

		// Once bound, each lookup resolves to this application, this test's session and servlet
		// context, and the "/ctx" context path.
		bind();
		assertSame(app, RI.getApplication());
		assertSame(session, RI.getSession());
		assertSame(servletContext, RI.getServletContext());
		assertSame(app.getContext(), RI.getWebApplicationContext());
		assertEquals("/ctx", RI.getPath());
		assertSame(app.getMainWindow(), RI.getLazyApplication().getMainWindow());
		assertEquals("[127.0.0.1:80 -> /ctx:80 = " + app + ']', RI.getRequestDebugInfo(null, null).toString());
	}

	@Test
	public void backgroundWorkRunsWithTheCallersApplication() throws Exception {
		// With no application bound, invokeLater queues nothing: the Runnable form returns false
		// and the Callable form returns null.
		assertFalse(RI.invokeLater(() -> { }));
		assertNull(RI.invokeLater(() -> "x"));
		// A single thread, so every task below runs in submission order on the factory's first
		// thread, whose name is expected to end in "-test_1".
		ExecutorService pool = Executors.newSingleThreadExecutor(new RI.RhinodinThreadFactory("test"));
		// The test relies on this constructor making the pool RI's executor; the finally block
		// replaces it.
		new RI(pool);
		try {
			// Never bound to any request; it shows that a RhinodinCallable runs with the
			// application it was given.
			RhinodinApplication other = new RhinodinApplication();
			bind();
			List<Object> seen = new CopyOnWriteArrayList<Object>();
			// The task records the application it sees on the pool thread, which is expected to be
			// the caller's bound application.
			assertTrue(RI.invokeLater((Runnable) () -> seen.add(RI.getApplication())));
			ANFutureTask<String> named = RI.invokeLater(() -> Thread.currentThread().getName());
			// Waiting on this later task also ensures the earlier Runnable has finished on the
			// single thread before seen is read below.
			assertTrue(named.get(5, TimeUnit.SECONDS).matches("R[0-9a-f]+-test_1"));
			assertSame(app, seen.get(0));
			assertSame(app, RI.invokeLater(() -> RI.getApplication()).get(5, TimeUnit.SECONDS));
			// A Method plus arguments is invoked on the target on the pool thread:
			// "abc".indexOf("c") gives 2.
			assertEquals(2, RI.invokeLater("abc", String.class.getMethod("indexOf", String.class), "c").get(5, TimeUnit.SECONDS));
			// Given a method name, the target is "abc" and the argument "b", so contains gives
			// true; an Integer argument is expected to yield null, with no task.
			assertEquals(true, RI.invokeLater("abc", "contains", "b").get(5, TimeUnit.SECONDS));
			assertNull(RI.invokeLater("abc", "contains", 1));
			// The callable carries its own application, so the task sees other rather than the
			// caller's app.
			assertSame(other, RI.invokeLaterEx(new RI.RhinodinCallable<Object>(other) {
				protected Object invoke() {
					return RI.getApplication();
				}
			}).get(5, TimeUnit.SECONDS));
		} finally {
			pool.shutdown();
			// Installs a fresh cached pool so later tests do not queue work on the pool that was
			// just shut down.
			RI.setExecutor(Executors.newCachedThreadPool(new RI.RhinodinThreadFactory("RI")));
		}
	}

	@Test
	public void futureTaskListenersBeforeAndAfterCompletionAndOnCancel() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<String>();
		ANFutureTask<String> task = new ANFutureTask<String>(() -> "done");
		// The same listener is added twice, yet the expected calls hold "early true" only once, so
		// a duplicate is not called again.
		ANFutureTask.ANFListener<String> early = (f, ok) -> calls.add("early " + ok);
		task.addListener(early);
		task.addListener(early);
		// Running the task calls the listeners added so far with true.
		task.run();
		// Added after completion, this listener is expected to be called at once with true.
		task.addListener((f, ok) -> calls.add("late " + ok));
		ANFutureTask<String> cancelled = new ANFutureTask<String>(() -> { }, "never");
		cancelled.addListener((f, ok) -> calls.add("cancelled " + ok));
		// Cancelling before the task runs calls its listener with false.
		cancelled.cancel(false);
		// Added after cancellation, it is called at once with false.
		cancelled.addListener((f, ok) -> calls.add("after cancel " + ok));
		assertEquals(Arrays.asList("early true", "late true", "cancelled false", "after cancel false"), calls);
	}

	@Test
	public void resources() throws Exception {
		bind();
		assertSame(app, RI.classResource("x.png").getApplication());
		StreamResource.StreamSource source = () -> null;
		// An extension alone is expected to give a file name of digits followed by that extension.
		assertTrue(RI.streamResource(source, ".csv").getFilename().matches("[0-9]+\\.csv"));
		// A MIME type sets the resource's type, and its file name is expected to be digits only.
		StreamResource typed = RI.streamResource(source, "text/plain");
		assertEquals("text/plain", typed.getMIMEType());
		assertTrue(typed.getFilename().matches("[0-9]+"));
		// A full file name is kept as given.
		assertEquals("a.txt", RI.streamResource(source, "a.txt").getFilename());
		// A path that starts with "/" gets the context path "/ctx" in front; a relative path is
		// left unchanged.
		assertEquals("/ctx/img/a.png", RI.webAppResource("/img/a.png").getURL());
		assertEquals("img/a.png", RI.webAppResource("img/a.png").getURL());
	}

	@Test
	public void fieldValues() {
		// A property whose value is null, used for the empty cases.
		Property none = new ObjectProperty<Object>(null, Object.class);
		Property text = new ObjectProperty<String>(" 42 ");
		// Text is trimmed before parsing: " 42 " reads as 42.
		assertEquals(new BigDecimal("42"), RI.p2num(text));
		assertEquals(42, RI.p2int(text));
		// 7.9 is expected to give 7, so the fraction is dropped, not rounded.
		assertEquals(7L, RI.p2long(new ObjectProperty<Double>(7.9)));
		// A non-zero number counts as true, and the text "false" counts as false.
		assertTrue(RI.p2bool(new ObjectProperty<Integer>(2)));
		assertFalse(RI.p2bool(new ObjectProperty<String>("false")));
		assertEquals("", RI.p2str(none));
		// A Long is taken as milliseconds, so 5 gives new Date(5).
		assertEquals(new Date(5), RI.p2dt(new ObjectProperty<Long>(5L)));
		assertEquals(" 42 ", RI.<String>p2any(text));
		// A single value is wrapped in a one-element set; null gives an empty set, and a Set value
		// comes back as the same object.
		assertEquals(Collections.singleton(" 42 "), RI.p2set(text));
		assertEquals(Collections.emptySet(), RI.p2set(none));
		Set<String> set = Collections.singleton("s");
		assertSame(set, RI.p2set(new ObjectProperty<Object>(set, Object.class)));
		// Null and an empty collection count as empty, but the blank string " " does not.
		assertTrue(RI.isEmpty(none));
		assertTrue(RI.isEmpty(new ObjectProperty<Object>(Collections.emptyList(), Object.class)));
		assertFalse(RI.isEmpty(new ObjectProperty<String>(" ")));
		try {
			// A null value is not defaulted to 0: p2int throws NullPointerException.
			RI.p2int(none);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			// Text is not parsed into a date: p2dt throws IllegalArgumentException.
			RI.p2dt(text);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		OptionGroup select = new OptionGroup();
		Item item = select.addItem("a");
		// Returns null until a value is selected; after setValue it returns the item added for
		// "a".
		assertNull(RI.p2item(select));
		select.setValue("a");
		assertEquals(item, RI.p2item(select));
	}

	@Test
	public void items() {
		// Insertion order is kept, and each value kind exercises a different branch of itemOf.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", "ann");
		map.put("age", Integer.class);
		map.put("fixed", new ObjectProperty<String>("ro", String.class, true));
		// A plain value is expected to become the property's value, a Class the property's type,
		// and a Property to be put in as the same object.
		PropertysetItem item = RI.itemOf(map);
		assertEquals("ann", item.getItemProperty("name").getValue());
		assertEquals(Integer.class, item.getItemProperty("age").getType());
		assertSame(map.get("fixed"), item.getItemProperty("fixed"));

		IndexedContainer metadata = new IndexedContainer();
		metadata.addContainerProperty("name", String.class, "default");
		// Copying from a container's property definitions keeps the id and type but not the
		// "default" value, so the new property starts as null.
		PropertysetItem copy = RI.itemOf(metadata);
		assertNull(copy.getItemProperty("name").getValue());
		RI.itemCopy(item, copy);
		assertEquals("ann", copy.getItemProperty("name").getValue());

		// Each property becomes a row keyed by its id, with columns such as type, readOnly and
		// value; the value column is read-only.
		Container rows = RI.item2container(item);
		Item age = rows.getItem("age");
		assertEquals(Integer.class, age.getItemProperty("type").getValue());
		assertEquals(true, rows.getItem("fixed").getItemProperty("readOnly").getValue());
		assertTrue(age.getItemProperty("value").isReadOnly());

		// With false, read-only properties such as "fixed" are left out; the second call, with
		// true, includes them.
		Map<Object, Object> snapshot = RI.itemSnapshotGet(item, false);
		assertEquals("ann", snapshot.get("name"));
		assertFalse(snapshot.containsKey("fixed"));
		snapshot = RI.itemSnapshotGet(item, true);
		snapshot.put("name", "bob");
		snapshot.put("fixed", "rw");
		snapshot.put("missing", 1);
		// With both flags false, the read-only "fixed" is not written: the count is 0 and the
		// value stays "ro".
		assertEquals(0, RI.itemSnapshotRestore(Collections.singletonMap("fixed", "x"), item, false, false));
		assertEquals("ro", item.getItemProperty("fixed").getValue());
		// With both flags true, the test expects a count of 3, "name" and the read-only "fixed"
		// overwritten, and "fixed" still read-only afterwards.
		assertEquals(3, RI.itemSnapshotRestore(snapshot, item, true, true));
		assertEquals("bob", item.getItemProperty("name").getValue());
		assertEquals("rw", item.getItemProperty("fixed").getValue());
		assertTrue(item.getItemProperty("fixed").isReadOnly());
		try {
			// The same snapshot with the second flag false is expected to fail with
			// IllegalArgumentException.
			RI.itemSnapshotRestore(snapshot, item, true, false);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// "x" cannot be converted to the Integer type of "age", so
			// Property.ConversionException is thrown.
			RI.itemSnapshotRestore(Collections.singletonMap("age", "x"), item, false, false);
			fail();
		} catch (Property.ConversionException expected) {
		}
	}

	@Test
	public void conversions() {
		assertEquals(Integer.valueOf(12), RI.str2obj(Integer.class, "12"));
		// For boolean.class the text "yes" gives true, and empty text gives the char with code 0.
		assertEquals(Boolean.TRUE, RI.str2obj(boolean.class, "yes"));
		assertEquals(Character.valueOf((char) 0), RI.str2obj(Character.class, ""));
		assertEquals(new BigDecimal("1.5"), RI.str2obj(BigDecimal.class, "1.5"));
		// Null text gives null rather than an error.
		assertNull(RI.str2obj(Integer.class, null));
		// Each case must throw Property.ConversionException: text that cannot be parsed, the
		// primitive int.class in str2obj, an Object target, and " 12,5 " for Integer in str2objEx.
		for (Runnable bad : new Runnable[] {
				() -> RI.str2obj(Integer.class, "x"),
				() -> RI.str2obj(BigDecimal.class, "x"),
				() -> RI.str2obj(int.class, "1"),
				() -> RI.str2obj(Object.class, "1"),
				() -> RI.str2objEx(Integer.class, " 12,5 ") }) {
			try {
				bad.run();
				fail();
			} catch (Property.ConversionException expected) {
			}
		}
		// str2objEx drops spaces and reads the comma as the decimal separator, so " 1 200,5 "
		// becomes 1200.5; blank text becomes 0.
		assertEquals(Double.valueOf(1200.5), RI.str2objEx(double.class, " 1 200,5 "));
		assertEquals(Integer.valueOf(0), RI.str2objEx(Integer.class, " "));
		// Narrowing is expected to behave like a cast: 300 becomes byte 44, which is 300 minus
		// 256, and 2.7 becomes int 2.
		assertEquals(Byte.valueOf((byte) 44), RI.obj2obj(Byte.class, 300));
		assertEquals(Integer.valueOf(2), RI.obj2obj(int.class, 2.7));
		// A target such as AtomicInteger or BigDecimal is built from the number, any non-zero
		// number converts to true, and a CharSequence is parsed as text.
		assertEquals(7, RI.obj2obj(AtomicInteger.class, 7L).get());
		assertEquals(Boolean.TRUE, RI.obj2obj(Boolean.class, 3));
		assertEquals(Integer.valueOf(42), RI.obj2obj(Integer.class, new StringBuilder("42")));
		assertEquals(new BigDecimal("2.5"), RI.obj2obj(BigDecimal.class, 2.5));
		String same = "same";
		// A value that already has the target type comes back as the same object.
		assertSame(same, RI.obj2obj(CharSequence.class, same));
	}

	@Test
	public void componentsAndStyleNamesOfTheTheme() throws Exception {
		// Sizes are CSS-style strings: "10px" gives a width of 10 pixels, and "2em" a height in
		// ems.
		Label gap = RI.gap("10px", "2em");
		assertEquals(10f, gap.getWidth(), 0f);
		assertEquals(Sizeable.UNITS_PIXELS, gap.getWidthUnits());
		assertEquals(Sizeable.UNITS_EM, gap.getHeightUnits());
		// html yields raw content with an undefined width, -1.
		assertEquals(Label.CONTENT_RAW, RI.html("<b>x</b>").getContentMode());
		assertEquals(-1f, RI.html("x").getWidth(), 0f);
		// hline is an XHTML label that holds "<hr/>".
		assertEquals("<hr/>", RI.hline().getValue());
		assertEquals(Label.CONTENT_XHTML, RI.hline().getContentMode());
		TextField field = RI.size(new TextField(), "100%", "3em");
		assertEquals(Sizeable.UNITS_PERCENTAGE, field.getWidthUnits());
		assertEquals(3f, field.getHeight(), 0f);
		// tabIndex returns its argument so that calls can be chained.
		assertSame(field, RI.tabIndex(field, 4));
		assertEquals(4, field.getTabIndex());
		// text shows its content as plain text, so "<b>" is not treated as markup.
		assertEquals(Label.CONTENT_TEXT, RI.text("<b>").getContentMode());
		assertEquals(-1f, RI.text("x").getWidth(), 0f);

		// The rhinodin theme must begin by importing reindeer's stylesheet.
		String theme = read("VAADIN/themes/rhinodin/styles.css");
		assertTrue(theme.startsWith("@import \"../reindeer/styles.css\";"));
		// Button style names must be defined in reindeer's stylesheet as ".v-button-" plus the
		// name.
		assertTrue(read("VAADIN/themes/reindeer/styles.css").contains(".v-button-" + RI.BUTTON_LINK + ' '));
		// Every other public static String constant of RI, except those starting with WEB_, must
		// appear in the rhinodin theme as a class selector followed by a space, so adding such a
		// constant without its CSS rule fails this loop.
		for (Field f : RI.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && !f.getName().startsWith("BUTTON_")
					&& !f.getName().startsWith("WEB_")) {
				// The field name is the failure message, so a failure names the missing constant.
				assertTrue(f.getName(), theme.contains("." + f.get(null) + ' '));
			}
		}
	}

	private static String read(String resource) throws Exception {
		// The stream is passed through RUtil.notNull before it is read, and try-with-resources
		// closes it.
		try (InputStream in = RITest.class.getClassLoader().getResourceAsStream(resource)) {
			return new String(RUtil.notNull(in).readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
