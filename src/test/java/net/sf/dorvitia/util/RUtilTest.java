/*
 * Checks the static helpers in RUtil: string tests and trims, file-name splitting and extension
 * changes, reflection lookups, collection helpers, interruptible sleep, and the lenient parsing of
 * numbers and dates. The number and date tests pin down the accepted separators, sign forms, radix
 * prefixes, field orders and two-digit year rule through worked inputs.
 */
package net.sf.dorvitia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;

public class RUtilTest {

	@Test
	public void utilities() throws Exception {
		// Only certain words count as false: "0", "False", blank and null are false, while " No "
		// is true.
		assertTrue(RUtil.isTrueStr(" No "));
		assertFalse(RUtil.isTrueStr("0"));
		assertFalse(RUtil.isTrueStr("False"));
		assertFalse(RUtil.isTrueStr(" "));
		assertFalse(RUtil.isTrueStr(null));
		// The input is split at commas and line breaks, each name is trimmed, and empty entries
		// and repeats are dropped, keeping first-seen order.
		assertEquals(Arrays.asList("a.xml", "b.xml"), RUtil.splitFileNames(" a.xml, b.xml\r\na.xml ,,"));
		assertTrue(RUtil.splitFileNames(null).isEmpty());
		// The index found scanning back is that of '.' at 3 in "a/b.c" and of ':' at 1 in "c:x";
		// special negative codes mark not found, empty and null.
		assertEquals(3, RUtil.findPathPartBack("a/b.c"));
		assertEquals(1, RUtil.findPathPartBack("c:x"));
		assertEquals(RUtil.X_NOT_FOUND, RUtil.findPathPartBack("abc"));
		assertEquals(RUtil.X_EMPTY, RUtil.findPathPartBack(""));
		assertEquals(RUtil.X_NULL, RUtil.findPathPartBack(null));
		assertEquals("grinder.jsp", RUtil.changeFileExt("grinder.png", ".jsp"));
		// The dot in the directory name is not taken as an extension, so ".jsp" is appended.
		assertEquals("dir.v1/readme.jsp", RUtil.changeFileExt("dir.v1/readme", ".jsp"));
		assertEquals("", RUtil.enumerationToString(null));
		assertEquals("{a, b}", RUtil.enumerationToString(Collections.enumeration(Arrays.asList("a", "b"))));
		Map<String, java.lang.reflect.Method> setters = RUtil.getSetters(Thread.class);
		assertEquals("setPriority", setters.get("priority").getName());
		assertFalse(setters.containsKey(""));
		assertSame(String.class, RUtil.classForName("java.lang.String"));
		try {
			RUtil.classForName("no.Such");
			fail();
		} catch (ClassNotFoundException expected) {
		}
		assertEquals("", RUtil.str(null));
		assertEquals("x", RUtil.strim(" x "));
		assertEquals("b", RUtil.ifNull(null, "b"));
		assertTrue(RUtil.equal(null, null));
		assertFalse(RUtil.equal("a", null));
		assertEquals(Arrays.asList("a", "b"), RUtil.list(Arrays.asList("a", "b").iterator()));
		assertEquals(Arrays.asList("a"), RUtil.list(Collections.enumeration(Arrays.asList("a"))));
		// With a repeated key, the later value wins.
		assertEquals(Collections.singletonMap("k", 2), RUtil.mapOf("k", 1, "k", 2));
		// The interrupt makes safeSleep return at once instead of sleeping ten seconds, and the
		// flag stays set; Thread.interrupted then clears it for later tests.
		Thread.currentThread().interrupt();
		RUtil.safeSleep(10_000);
		assertTrue(Thread.interrupted());
	}

	@Test
	public void parseNumberSeparatorsSignsAndRadixPrefixes() {
		// Spaces group digits, the comma is the decimal mark and a trailing minus sets the sign,
		// so " 1 234,5-" gives -1234.5 as a BigDecimal.
		assertEquals(new BigDecimal("-1234.5"), RUtil.parseNumber(" 1 234,5-"));
		assertEquals(Long.valueOf(-5), RUtil.parseNumber("--5"));
		assertEquals(Long.valueOf(1000), RUtil.parseNumber("1'000"));
		assertEquals(Long.valueOf(31), RUtil.parseNumber("0x1F"));
		assertEquals(Long.valueOf(-5), RUtil.parseNumber("-0B101"));
		assertEquals(Long.valueOf(15), RUtil.parseNumber("0o17"));
		// A leading zero does not mean octal, so "010" gives 10, while octal needs "0o".
		assertEquals(Long.valueOf(10), RUtil.parseNumber("010"));
		// Long.MIN_VALUE parses both in decimal and as "-0x8000000000000000", whose magnitude
		// alone would overflow a long.
		assertEquals(Long.MIN_VALUE, RUtil.parseNumber("-9223372036854775808"));
		assertEquals(Long.MIN_VALUE, RUtil.parseNumber("-0x8000000000000000"));
		// Input with signs and separators but no digits gives null rather than an error.
		assertNull(RUtil.parseNumber(" + _ "));
		assertNull(RUtil.parseNumber(""));
		// Each of these throws: "1,234.5" mixes the separators, "0x" has no digits, "12a" has a
		// bad digit, and 9223372036854775808 overflows a long.
		for (String bad : new String[] { "1,234.5", "0x", "12a", "9223372036854775808" }) {
			try {
				RUtil.parseNumber(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
		// The two-argument form returns the default for unparseable or null input, but blank input
		// still gives null.
		assertEquals(7, RUtil.parseNumber("0x", 7));
		assertEquals(7, RUtil.parseNumber(null, 7));
		assertNull(RUtil.parseNumber("  ", 7));
	}

	@Test
	public void parseRawDateFieldOrdersAndTwoDigitYears() {
		// Year-first and day-first orders are both accepted, and a time part is read when present.
		assertEquals(new GregorianCalendar(2024, 2, 5, 10, 20, 30), RUtil.parseRawDate("2024-03-05 10:20:30"));
		assertEquals(new GregorianCalendar(2024, 2, 5), RUtil.parseRawDate("05.03.2024"));
		assertEquals(new GregorianCalendar(1999, 0, 2), RUtil.parseRawDate(" 99/1/2 "));
		// "5" alone becomes year 2005 with month and day 0; the lenient calendar resolves day 0 to
		// 31 December 2004.
		assertEquals(new GregorianCalendar(2005, 0, 0), RUtil.parseRawDate("5"));
		assertNull(RUtil.parseRawDate(" "));
		assertNull(RUtil.parseRawDate(null));
		// Two-digit years 85 and below map to 20xx and 86 to 99 map to 19xx; values of three or
		// more digits are returned unchanged.
		assertEquals(2085, RUtil.yy2yyyy(85));
		assertEquals(1986, RUtil.yy2yyyy(86));
		assertEquals(100, RUtil.yy2yyyy(100));
	}
}
