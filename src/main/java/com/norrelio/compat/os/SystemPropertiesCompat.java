/*
 * Reads and writes Android system properties through the hidden android.os.SystemProperties class.
 * The static block looks up its get and set methods once by reflection. Each typed getter goes
 * through get(String) and falls back to its default when the lookup failed, the call throws, or
 * the text cannot be parsed.
 */
package com.norrelio.compat.os;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropertiesCompat {

	private static final String TRUE_PATTERN = "1|y|yes|true|on";
	private static final String FALSE_PATTERN = "0|n|no|false|off";

	///////////////////////////////////////////////////////////////////////////
	// reflected methods //////////////////////////////////////////////////////

	private static final Method gSystemProperties_getSS;
	private static final Method gSystemProperties_set;

	private static final Pattern gTruePattern;
	private static final Pattern gFalsePattern;

	static {
		Method m;
		// If the lookup fails the field stays null; invoking it later throws, and every caller
		// catches that and returns its fallback.
		m = null;
		try {
			m = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
		} catch (Exception ignore) {
		}
		gSystemProperties_getSS = m;

		m = null;
		try {
			m = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
		} catch (Exception ignore) {
		}
		gSystemProperties_set = m;

		gTruePattern = Pattern.compile(TRUE_PATTERN, Pattern.CASE_INSENSITIVE);
		gFalsePattern = Pattern.compile(FALSE_PATTERN, Pattern.CASE_INSENSITIVE);
	}

	public static String get(final String prop) {
		return get(prop, null);
	}

	public static String get(final String prop, final String defaultVal) {
		try {
			return (String) gSystemProperties_getSS.invoke(null, prop, defaultVal);
		} catch (Exception e) {
			// A null default comes back as "", so this fallback branch never returns null.
			return (defaultVal == null) ? "" : defaultVal;
		}
	}

	public static int getInt(final String prop, final int defaultVal) {
		try {
			// Integer.decode accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8. An
			// empty or non-numeric value throws and yields defaultVal.
			return Integer.decode(get(prop));
		} catch (Exception e) {
			return defaultVal;
		}
	}

	public static long getLong(final String prop, final long defaultVal) {
		try {
			return Long.decode(get(prop));
		} catch (Exception e) {
			return defaultVal;
		}
	}

	public static boolean getBoolean(final String prop, final boolean defaultVal) {
		// Only the pattern for the opposite of the default is tested, as a whole, case-insensitive
		// match. With defaultVal false, "YES" gives true, while "no" and "maybe" both give false.
		final boolean b = !defaultVal;
		try {
			final Matcher m = (b ? gTruePattern : gFalsePattern).matcher(get(prop));
			if (m.matches()) return b;
		} catch (Exception ignore) {}
		return defaultVal;
	}

	public static Set<String> getSet(final String prop) {
		return getSet(prop, null);
	}

	public static Set<String> getSet(final String prop, final String defaultVal) {
		// After trimming, the value is split on commas with any surrounding whitespace: " a , b,,c
		// " becomes a, b, "" and c. The empty entry is removed below, so an empty property yields
		// an empty set.
		final Set<String> set = new HashSet(Arrays.asList(get(prop, defaultVal).trim().split("\\s*,\\s*")));
		set.remove("");
		// On SDK N and later the set is read-only; below that the caller gets the mutable HashSet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Collections.unmodifiableSet(set);
		} else {
			return set;
		}

	}

	public static boolean set(final String prop, final String val) {
		try {
			gSystemProperties_set.invoke(null, prop, val);
			// True only means the reflective call did not throw.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
