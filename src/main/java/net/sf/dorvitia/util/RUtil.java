package net.sf.dorvitia.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * General utility methods.
 */
public abstract class RUtil {
	public static final String BR = "<br/>";
	/** Non-breaking space. */
	public static final String NBSP = "\u00A0";
	/**
	 * Same character as NBSP, as a char for the comparisons in isSpace.
	 */
	public static final char NBSP_CHAR = 0x00A0;
	public static final String UTF8 = "UTF-8";
	/**
	 * UTF-8 is a charset every Java platform must support, so this lookup does not fail during
	 * class initialization.
	 */
	public static final Charset CHARSET_UTF8 = Charset.forName(UTF8);
	/** Spaces and "_". */
	public static final Pattern PATTERN_SPACES = Pattern.compile("[\\s_]+");
    public static final long DATE_2008_01_01_UTC_MILLIS = 1199145600000L;
	/** yyyy.MM.dd HH:mm:ss.S */
	public static final String DT_FMT_Y4MD_HMSZ = "yyyy.MM.dd HH:mm:ss.S";
	/**
	 * Splits at any run of non-digits; parseRawDate uses it to cut a date string into numeric
	 * fields.
	 */
	public static final Pattern PATTERN_NON_DIGIT = Pattern.compile("\\D+");
	/**
    * Unmodifiable map of primitive classes to their wrapper classes.
    */
	public static final Map<Class, Class> PRIMITIVE_TO_OBJECT_CLASS_MAP = Collections.unmodifiableMap(new HashMap<Class, Class>(9) {{
		// Nine entries, void included. The unmodifiable wrapper keeps callers from changing the
		// map.
		put(byte.class, Byte.class);
		put(short.class, Short.class);
		put(char.class, Character.class);
		put(int.class, Integer.class);
		put(long.class, Long.class);
		put(boolean.class, Boolean.class);
		put(float.class, Float.class);
		put(double.class, Double.class);
		put(void.class, Void.class);
	}});

	/**
	 * Each comma, LF or CR separates on its own, so "\r\n" yields an empty piece, which
	 * splitFileNames drops.
	 */
	public static final Pattern PATTERN_COMMA_CR_LF = Pattern.compile(",|\\n|\\r");

	/** -3 */
	public static final int X_NULL = -3;
	/** -2 */
	public static final int X_EMPTY = -2;
	/** -1 */
	public static final int X_NOT_FOUND = -1;

	/**
	 * Check if String represents a true boolean value. Anything non-empty not starting with "f" and not "0" is "true".
	 * @param raw					a String, may be null
	 * @return						true for "true", "yes", "1" or anything not starting with "f" and not "0"
	 */
	public static boolean isTrueStr(final String raw) {
		if (raw == null) {
			return false;
		}
		final String s = raw.trim().toLowerCase(Locale.ENGLISH);
		// Blank, "0" and anything starting with "f" are false. "no", "off" and "00" count as true.
		return s.length() > 0 && !"0".equals(s) && !s.startsWith("f");
	}

	/**
	 * @return true if the "japp.debug" system property is a true value (see {@link #isTrueStr(String)})
	 */
	public static boolean isDebugEnabled() {
		// System.getProperty can throw SecurityException; any failure reads as debug off.
		try {
			return isTrueStr(System.getProperty("japp.debug"));
		} catch (Throwable ignore) {
			return false;
		}
	}

	/**
	 * @param anyObj 	object or null
	 * @return			an empty string for null, or anyObj.toString()
	 */
	public static String str(final Object anyObj) {
		return anyObj != null ? anyObj.toString() : "";
	}

	/**
	 * @param anyObj	object or null
	 * @return			an empty string for null, or anyObj.toString().trim()
	 */
	public static String strim(final Object anyObj) {
		return anyObj != null ? anyObj.toString().trim() : "";
	}

	/**
	 * @param <T>		object type
	 * @param passed	argument
	 * @param ifNull	fallback value if `passed` is null
	 * @return			the passed argument or ifNull as fallback value, if `passed` is null
	 */
	public static <T> T ifNull(T passed, final T ifNull) {
		// Java evaluates both arguments before the call, so a fallback expression always runs.
		// passed is returned even when ifNull is null.
		return passed != null ? passed : ifNull;
	}

	public static boolean equal(final Object main, final Object b) {
		// Two nulls are equal, and equals is only called on a non-null main.
		return main == b || (main != null && b != null && main.equals(b));
	}

	public static int hashCode(final Object anyObj) {
		return anyObj != null ? anyObj.hashCode() : 0;
	}

	/**
	 * Copies an object collection to a List.
	 * @param <E>	collection element type
	 * @param c		collection
	 * @return		an ArrayList with elements from the passed Collection
	 */
	public static <E> List<E> list(final Collection<E> c) {
		// A copy, so later changes to c are not reflected. A null c throws NullPointerException.
		return new ArrayList<E>(c);
	}

	/**
	 * Loads an object collection to a new ArrayList, similarly to {@link #list(Collection)}.
	 * @param <E>	collection element type
	 * @param items	iterator
	 * @return		a list of elements from the passed Iterator
	 */
	public static <E> List<E> list(final Iterator<E> items) {
		List<E> r = new ArrayList<E>();
		// Consumes the iterator; it is exhausted afterwards.
		while (items.hasNext()) {
			r.add(items.next());
		}
		return r;
	}

	/**
	 * Copies an Enumeration collection to a new List, similarly to {@link #list(Collection)}.
	 * @param <E>	collection element type
	 * @param items	enumeration
	 * @return		a list of elements from the passed enumeration
	 */
	public static <E> List<E> list(final Enumeration<E> items) {
		List<E> r = new ArrayList<E>();
		while (items.hasMoreElements()) {
			r.add(items.nextElement());
		}
		return r;
	}

	/**
	 * Construct a new Map and add one key-value pair to it.
	 * @param <K>	key type
	 * @param <V>	value type
	 * @param k		first key
	 * @param v		first value
	 * @return		java.util.LinkedHashMap with the given pair and default capacity.
	 */
	public static <K, V> Map<K, V> mapOf(final K k, final V v) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		map.put(k, v);
		return map;
	}

	/**
	 * Construct a new Map and add two key-value pairs to it.
	 * @param <K>	key type
	 * @param <V>	value type
	 * @param k1	first key
	 * @param v1	1st value
	 * @param k2	second key
	 * @param v2	2nd value
	 * @return		java.util.LinkedHashMap with the given pairs and default capacity.
	 */
	public static <K, V> Map<K, V> mapOf(final K k1, final V v1, final K k2, final V v2) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		// Insertion order is kept. If k2 equals k1, v2 replaces v1 and the map holds one entry.
		map.put(k1, v1);
		map.put(k2, v2);
		return map;
	}

	/**
	 * Construct a new Map and add three key-value pairs to it.
	 * @param <K>			key type
	 * @param <V>			value type
	 * @param k1			1st key
	 * @param v1			1st value
	 * @param k2			2nd key
	 * @param v2			2nd value
	 * @param k3			3d key
	 * @param v3			3d value
	 * @return				a new LinkedHashMap
	 */
	public static <K, V> Map<K, V> mapOf(final K k1, final V v1, final K k2, final V v2, final K k3, final V v3) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		map.put(k1, v1);
		map.put(k2, v2);
		map.put(k3, v3);
		return map;
	}

	/**
	 * Sleep that wraps "InterruptedException": on interruption the interrupted flag is restored.
	 * @param positiveTimeoutMillis		positive timeout
	 */
	public static void safeSleep(final long positiveTimeoutMillis) {
		try {
			// Thread.sleep returns at once for 0 and throws IllegalArgumentException for a
			// negative value.
			Thread.sleep(positiveTimeoutMillis);
		} catch (InterruptedException ignore) {
			// Restores the flag so code further up the stack still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sleep that ignores a pending interruption: the interrupted flag is cleared before sleeping
	 * and restored afterwards.
	 * @param positiveTimeoutMillis		positive timeout
	 */
	public static void safeSleepClearInterruptedBeforeSleep(final long positiveTimeoutMillis) {
		// Thread.interrupted reads and clears the flag. A pending interrupt would otherwise make
		// sleep throw at once and skip the wait.
		final boolean wasInterrupted = Thread.interrupted(); // and clear it
		try {
			Thread.sleep(positiveTimeoutMillis);
			// An interrupt that was pending before the sleep is restored only after the full wait.
			if (wasInterrupted) {
				Thread.currentThread().interrupt();
			}
		} catch (InterruptedException ignore) {
			// Interrupted during the sleep: the wait ends early and the flag stays set.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Splits a string like "File1, File2" into an ordered list of file names.
	 * @param webXmlList		file names, separated by a comma or any line endings
	 * @return					a list of distinct non-empty trimmed file names
	 */
	public static List<String> splitFileNames(final String webXmlList) {
		if (webXmlList == null) {
			return Collections.emptyList();
		}
		// Example: " a.xml, b.xml\r\na.xml ,," gives [a.xml, b.xml]. Empty input gives an empty
		// list.
		final String[] sa = PATTERN_COMMA_CR_LF.split(webXmlList.trim());
		// Keeps the first occurrence of each name, in input order.
		Set<String> r = new LinkedHashSet<String>(sa.length);
		for (final String piece : sa) {
			final String fn = strim(piece);
			if (fn.length() != 0) {
				r.add(fn);
			}
		}
		// A new, modifiable list, while null input gets Collections.emptyList(), which cannot be
		// modified.
		return new ArrayList<String>(r);
	}

	/**
	 * Check not null and length.
	 * @param o     a CharSequence
	 * @return  true if not null and not empty
	 */
	public static boolean hasLength(CharSequence o) {
		return o != null && o.length() > 0;
	}

	/**
	 * Check not null and size.
	 * @param o     a Collection
	 * @return  true if not null and not empty
	 */
	public static boolean hasLength(Collection<?> o) {
		return o != null && o.size() > 0;
	}

	/**
	 * Check not null and size.
	 * @param o     a Map
	 * @return  true if not null and not empty
	 */
	public static boolean hasLength(Map<?, ?> o) {
		return o != null && o.size() > 0;
	}

	/**
	 * Returns a property setter map for a Java "bean".
	 * @param clazz		can be any Class
	 * @return			a Map(propertyName, setterMethod)
	 */
	public static Map<String, Method> getSetters(final Class<?> clazz) {
		Map<String, Method> accessors = new HashMap<String, Method>();
		// Public methods only, inherited ones included, in no fixed order.
		final Method[] methods = clazz.getMethods();
		for (final Method m : methods) {
			final String methodName = m.getName();
			// A bare "set" is excluded by the length check. Only the parameter count is checked,
			// not the return type. Among overloaded setters with one parameter each, the last one
			// seen wins.
			if (methodName.startsWith("set") && methodName.length() >= 4 &&
					m.getParameterTypes().length == 1) {
				// Only the first character is lowered: "setName" gives "name" and "setURL" gives
				// "uRL".
				String name = methodName.substring("set".length());
				// decapitalize
				name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
				accessors.put(name, m);
			}
		}
		return accessors;
	}

	/**
	 * Unchecked cast to the inferred type.
	 * @param <T>		target type
	 * @param x			a value
	 * @return			a cast result
	 */
	public static <T> T cast(Object x) {
		// Nothing is checked here; a wrong type fails with ClassCastException where the caller
		// assigns the result.
		return (T) x;
	}

	/**
	 * Returns X_NULL, X_EMPTY or X_NOT_FOUND or the position of the last '\\', '/', ':' or '.'.
	 * @param s         a path string
	 * @return          X_* or position
	 */
	public static int findPathPartBack(final CharSequence s) {
		// Null is checked first so it is reported as X_NULL rather than X_EMPTY.
		if (s == null) {
			return X_NULL;
		}
		int len = s.length();
		for (int i = len - 1; i >= 0; i--) {
			final char c = s.charAt(i);
			// ':' also counts, so the scan stops at a drive or scheme separator. Example: "a/b.c"
			// gives 3, "abc" gives X_NOT_FOUND, "" gives X_EMPTY.
			if (c == '\\' || c == '/' || c == ':' || c == '.') {
				return i;
			}
		}
		return len != 0 ? X_NOT_FOUND : X_EMPTY;
	}

	/**
	 * Change the last file name extension. Expects "." as the file extension separator.
	 * For example, "grinder.png" & ".jsp" will result in "grinder.jsp"
	 * @param fullFileName e.g. grinder.png
	 * @param newExtensionWithDot e.g. ".jsp"
	 * @return fileNameWithoutExt + ".jsp" ("grinder.jsp")
	 */
	public static String changeFileExt(final String fullFileName, final String newExtensionWithDot) {
		int i = findPathPartBack(fullFileName);
		// Replaces only when the last separator found is a '.'. For example, "dir.v1/readme" with
		// ".jsp" gives "dir.v1/readme.jsp".
		if (i >= 0 && fullFileName.charAt(i) == '.') {
			return fullFileName.substring(0, i) + newExtensionWithDot;
		}
		return fullFileName + newExtensionWithDot;
	}

	/**
	 * @param lst		Enumeration
	 * @return			a String dump of the Enumeration like "{a, b}", or an empty string for null or empty Enumeration
	 */
	public static String enumerationToString(final Enumeration<?> lst) {
		// Null and empty both give "", never "{}". One element gives "{a}".
		if (lst == null || !lst.hasMoreElements()) {
			return "";
		}
		// The first element is appended on its own so ", " only goes between elements.
		final StringBuilder sb = new StringBuilder().append('{').append(lst.nextElement());
		while (lst.hasMoreElements()) {
			sb.append(", ").append(lst.nextElement());
		}
		return sb.append('}').toString();

	}

	/**
	 * @param t					throwable
	 * @return					multi-line stack trace in a new String (w/o trimming)
	 */
	public static String throwableToStr(final Throwable t) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		pw.close();
		return sw.toString();
	}

	/**
	 * Returns its argument unchanged, so the check can be used inline.
	 */
	public static <T> T notNull(T o) {
		if (o != null) {
			return o;
		} else {
			throw new NullPointerException("RUtil.notNull: argument is null");
		}
	}

	/**
	 * Enumeration where {@link Enumeration#hasMoreElements()} is false and <code>nextElement</code> always throws {@link NoSuchElementException}.
	 * Static {@link #EMPTY_ENUMERATION} is an "empty singleton".
	 */
	public static class EmptyEnumeration implements Enumeration {
		/**
		 * Empty instance of this class. 
		 */
		public static final EmptyEnumeration EMPTY_ENUMERATION = new EmptyEnumeration();

		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() throws NoSuchElementException {
			throw new NoSuchElementException("EMPTY_ENUMERATION");
		}
	}

	/**
	 * Parses a number. ',' and '.' are decimal separators (result is BigDecimal), any '-' makes the number negative,
	 * spaces, "'", "`", "+" and "_" are skipped. Without a separator the result is a Long; prefixes "0x", "0b" and "0o"
	 * select radix 16, 2 and 8.
	 *
	 * @param srcValue		a String
	 * @return parsed value, or null for null, empty or nothing left after skipping
	 * @throws NumberFormatException		See java.lang.Long.parseLong, java.math.BigDecimal(String)
	 */
	@SuppressWarnings("ConstantConditions")
	public static Number parseNumber(final CharSequence srcValue) throws NumberFormatException {
		final int len;
		// len is assigned only when srcValue is non-null.
		if (srcValue == null || (len = srcValue.length()) == 0) {
			return null;
		}
		boolean dotFound = false;
		boolean negative = false;
		// Each input character yields at most one output character, so len is always enough.
		final char[] dst = new char[len];
		int j = 0;

		for (int i = 0; i < len; i++) {
			char c = srcValue.charAt(i);
			// Every ',' and '.' becomes '.', so a grouping separator breaks parsing. For example,
			// "1,234.5" becomes "1.234.5", and BigDecimal throws NumberFormatException.
			if (c == ',' || c == '.') {
				dst[j++] = '.';
				dotFound = true;
			} else if (c == '-') {
				// '-' may appear anywhere and any number of times; "5-" and "--5" both give -5.
				negative = true;
			} else if (!isSpace(c) && c != '\'' && c != '`' && c != '+' && c != '_') {
				dst[j++] = c;
			}
		}
		// For example, " + _ " gives null.
		if (j == 0) {
			return null; // only skipped characters
		}

		if (dotFound) {
			if (negative) {
				return new BigDecimal(new StringBuilder(j + 1).append('-').append(dst, 0, j).toString());
			} else {
				return new BigDecimal(new String(dst, 0, j));
			}
		}
		// The sign is parsed with the digits, so Long.MIN_VALUE can be reached.
		final String sign = negative ? "-" : "";
		if (j >= 2 && dst[0] == '0') {
			char c = Character.toLowerCase(dst[1]);
			if (c == 'x') {
				// "0x" with no digits leaves an empty string, and parseLong throws
				// NumberFormatException.
				return Long.parseLong(sign + new String(dst, 2, j - 2), 16);
			} else if (c == 'b') {
				return Long.parseLong(sign + new String(dst, 2, j - 2), 2);
			} else if (c == 'o') {
				return Long.parseLong(sign + new String(dst, 2, j - 2), 8);
			} else { // leading zero, parsed as decimal
				// A leading zero does not mean octal here: "010" gives 10.
				return Long.parseLong(sign + new String(dst, 1, j - 1));
			}
		} else {
			// Without a separator the result is a Long; a value outside the long range throws
			// NumberFormatException.
			return Long.parseLong(sign + new String(dst, 0, j));
		}
	}

	/**
	 * Same as {@link #parseNumber(CharSequence)}, but returns defValue for null or empty input
	 * and instead of throwing NumberFormatException.
	 *
	 * @param srcValue		a String
	 * @param defValue		fallback value
	 * @return parsed value (may be null, see {@link #parseNumber(CharSequence)}) or defValue
	 */
	@SuppressWarnings("ConstantConditions")
	public static Number parseNumber(final CharSequence srcValue, final Number defValue) {
		// Input made only of skipped characters, such as "  ", still returns null, not defValue.
		if (srcValue == null || srcValue.length() == 0) {
			return defValue;
		}
		try {
			return parseNumber(srcValue);
		} catch (NumberFormatException ignore) {
			return defValue; // no rethrow
		}
	}

	/**
	 * Check for space: control chars, ' ' and the Unicode space separators including NBSP.
	 * @param c     a char
	 * @return      true if c is a space
	 */
	public static boolean isSpace(char c) {
		// c <= ' ' covers every ASCII control character. The range 0x2000 to 0x200b includes the
		// zero-width space.
		return (c <= ' ' ||								// \t\n\f\r
					c == NBSP_CHAR ||
					c == 0x1680 ||						// Ogham space mark
					c == 0x180e ||						// Mongolian vowel separator
					(c >= 0x2000 && c <= 0x200b) ||
					c == 0x2028 ||						// LS
					c == 0x2029 ||						// PS PARAGRAPH SEPARATOR
					c == 0x202f ||
					c == 0x205f ||
					(c == 0x3000));
	}

	/**
	 * Fields are year, month, day, hour, minute, second. Missing fields are 0 and extra ones are
	 * ignored. Input starting with a non-digit gets an empty first field, which shifts every field
	 * by one.
	 */
	public static GregorianCalendar parseRawDate(final String rawDate) {
		if (rawDate == null) {
			return null;
		}
		final String s = rawDate.trim();
		if (s.length() == 0) {
			return null; 
		}
		String[] parts = PATTERN_NON_DIGIT.split(s);
		int[] p = new int[6];
		for (int i = 0; i < parts.length && i < p.length; i++) {
			// Each part holds only digits and the Long result is truncated by intValue(). An empty
			// part or an overflowing one falls back to 0.
			p[i] = parseNumber(parts[i], 0).intValue();
		}
		// A third field above 31 cannot be a day, so the input is taken as day-month-year. A
		// two-digit year in third place stays unswapped.
		if (p[2] > 31) {
			// swap: day first, year last
			int tmp = p[2];
			p[2] = p[0];
			p[0] = tmp;
		}
		// Two-digit years are expanded only after the swap, so both orders are covered.
		p[0] = yy2yyyy(p[0]);
		// Calendar months start at 0, so a month field of 1 becomes JANUARY. When month and day
		// are both 0, the month is left unchanged.
		if (p[1] > 0 || p[2] > 0) {
			p[1]--;	// 01 => Jan (mm-1)
		}
		GregorianCalendar calendar = new GregorianCalendar();
		// Clears every field, milliseconds included, so nothing from the current time remains.
		calendar.clear();
		calendar.set(p[0], p[1], p[2], p[3], p[4], p[5]);
		return calendar;
	}

	/**
	 * Expands a two-digit year: above 85 to 19yy, otherwise to 20yy.
	 * @param yy    year; values from 100 up are returned unchanged
	 * @return  four-digit year
	 */
	public static int yy2yyyy(final int yy) {
		// Examples: 99 gives 1999, 86 gives 1986, 85 gives 2085, 5 gives 2005. 100 and above are
		// returned as they are; negative values give 2000 + yy.
		if (yy >= 100) {
			return yy; // 4-digit
		} else if (yy > 85) {
			return 1900 + yy;
		} else {
			return 2000 + yy;
		}
	}

	/**
	 * Loads and initializes a class with the current thread's context class loader.
	 *
	 * @param classname     class to load.
	 * @return a loaded Class instance.
	 * @throws ClassNotFoundException if the class is not available in this class loader
	 */
	public static Class<?> classForName(final String classname) throws ClassNotFoundException {
		// true runs the class's static initializers. A null context loader makes Class.forName use
		// the bootstrap loader.
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return Class.forName(classname, true, classLoader);
	}
}
