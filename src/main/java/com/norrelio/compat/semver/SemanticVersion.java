/*
 * Parses version strings into numeric identifiers, pre-release identifiers, build metadata and
 * leftover extra text, and orders them in semantic-version style. The constructor tries a strict
 * pattern that requires exactly three numbers and falls back to a lenient one. split turns each
 * matched part into a list in which plain decimal identifiers become Integer. compareTo orders by
 * numbers, then ranks a version without pre-release or extra above one that has them, then
 * compares pre-release lists and extra text; metadata takes no part in ordering.
 */
package com.norrelio.compat.semver;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SemanticVersion {

	public static final int DEFAULT_NUMBER_FALLBACK = -1;
	public static final int MAJOR_NUMBER_INDEX = 0;
	public static final int MINOR_NUMBER_INDEX = 1;
	public static final int PATCH_NUMBER_INDEX = 2;

	private static final String NUMBER_REGEX = "^(0|[1-9][0-9]*)$";

	private static final String IDENTIFIER_DELIMITER_REGEX = "[.]";
	private static final String IDENTIFIER_DELIMITER = ".";

	private static final String PRE_RELEASE_PREFIX = "-";
	private static final String METADATA_PREFIX = "+";

	private static final String VG = "-a-zA-Z0-9";
	/**
	 * Matches runs of letters, digits and hyphens joined by single dots, with no doubled or
	 * trailing dot.
	 */
	private static final String XVG = "(?:(?<=[^.])[.](?=[^.])|[" + VG + "]+)+(?<![.])";
	private static final String NUM_RX = "(?:(?<=[^.])[.](?=[^.])|0(?![0-9])|[1-9][0-9]*(?![0-9]))";
	private static final String STR_NUM_RX = "("
			+ NUM_RX + "*(?<![.])" + ")";
	private static final String STRICT_NUM_RX = "("
			+ NUM_RX + "{5}(?<![.])" + ")";
	private static final String PRE_RELEASE_RX = XVG;
	private static final String METADATA_RX = XVG;
	private static final String EXTRA_RX = "(" + ".*" + ")";
	private static final String SEMANTIC_VERSION_STRICT_REGEX = "^"
    	+ STRICT_NUM_RX + "([" + PRE_RELEASE_PREFIX + "]" + PRE_RELEASE_RX + "|)([" + METADATA_PREFIX + "]" + METADATA_RX + "|)" + "()" + "$";
	/**
	 * The lenient form takes any count of numbers, then "-" up to the first "+", then "+" to the
	 * end. Extra catches text after the numbers that starts with neither; "1.2rc" gives numbers 1
	 * and 2 with extra "rc".
	 */
	private static final String SEMANTIC_VERSION_SIMPLE_REGEX = "^"
    	+ STR_NUM_RX + "([" + PRE_RELEASE_PREFIX + "]" + "[^" + METADATA_PREFIX + "]*" + "|)([" + METADATA_PREFIX + "]" + ".*" + "|)" + EXTRA_RX + "$";

	private static final Pattern SEMANTIC_VERSION_STRICT_PATTERN = Pattern.compile(SEMANTIC_VERSION_STRICT_REGEX);
	private static final Pattern SEMANTIC_VERSION_SIMPLE_PATTERN = Pattern.compile(SEMANTIC_VERSION_SIMPLE_REGEX);

	private static List split(final String v, final String prefix, final String delim) {
		// Absent groups arrive as empty strings, giving an empty list.
		if (TextUtils.isEmpty(v)) return Collections.EMPTY_LIST;
		final boolean pre = prefix != null;
		final String iv = pre && v.startsWith(prefix) ? v.substring(prefix.length()) : v;
		// String.split drops trailing empty identifiers but keeps inner ones, so "rc..1" gives rc,
		// "" and 1.
		final List l = new ArrayList(Arrays.asList(iv.split(IDENTIFIER_DELIMITER_REGEX)));
		for (int i = 0; i < l.size(); i++) {
			final String s = (String)l.get(i);
			// Only decimal identifiers without leading zeros become Integer, so "007" stays a
			// String. A value too large for int makes new Integer throw, so it also stays a
			// String.
			if (s.matches(NUMBER_REGEX)) {
				try {
					l.set(i, new Integer(s));
				} catch (Exception ignore) {}
			}
		}
		return Collections.unmodifiableList(l);
	}

	private static int compare(final List l1, final List l2) {
		// An empty list ranks below any non-empty one, returning the other list's size as the
		// magnitude.
		if (l1.isEmpty()) return -l2.size();
		if (l2.isEmpty()) return l1.size();
		final int max = Math.max(l1.size(), l2.size());
		int cmp = 0;
		// Elements are compared pairwise until one differs. A missing element ranks lowest, then
		// "", then Integer below String; Integers compare by difference and Strings lexically.
		// [1,2] vs [1,10] gives -8, and [1,2,3] vs [1,2] gives Integer.MAX_VALUE.
		for (int i = 0; i < max && (cmp == 0); i++) {
			final Object o1 = i < l1.size() ? l1.get(i) : null;
			final Object o2 = i < l2.size() ? l2.get(i) : null;
			if (o1 != null) {
				if (o2 == null) cmp = Integer.MAX_VALUE;
				else if (o1.equals("")) cmp = o2.equals("") ? 0 : Integer.MIN_VALUE;
				else if (o2.equals("")) cmp = Integer.MAX_VALUE;
				else if (o1 instanceof Integer) {
					// Both values are non-negative, so the difference cannot overflow.
					if (o2 instanceof Integer) cmp = ((Integer)o1) - ((Integer)o2);
					else cmp = Integer.MIN_VALUE;
				} else if (o2 instanceof Integer) cmp = Integer.MAX_VALUE;
				else cmp = o1.toString().compareTo(o2.toString());
			} else if (o2 == null) cmp = 0;
			else cmp = Integer.MIN_VALUE;
		}
		return cmp;
	}

	private final boolean mStrict;
	private final List mNumbers;
	private final List mPreRelease;
	private final List mMetadata;
	private final String mExtra;

	public SemanticVersion(final String version) {
		Matcher matcher = SEMANTIC_VERSION_STRICT_PATTERN.matcher(version);
		// mStrict records only the strict match. Afterwards, matched means either pattern
		// matched.
		boolean matched = mStrict = matcher.matches();
		if (!matched) {
			matcher = SEMANTIC_VERSION_SIMPLE_PATTERN.matcher(version);
			matched = matcher.matches();
		}
		if (matched) {
			mNumbers = split(matcher.group(1), null, IDENTIFIER_DELIMITER_REGEX);
			mPreRelease = split(matcher.group(2), PRE_RELEASE_PREFIX, IDENTIFIER_DELIMITER_REGEX);
			mMetadata = split(matcher.group(3), METADATA_PREFIX, IDENTIFIER_DELIMITER_REGEX);
			mExtra = matcher.group(4);
		} else {
			mNumbers = Collections.EMPTY_LIST;
			mPreRelease = Collections.EMPTY_LIST;
			mMetadata = Collections.EMPTY_LIST;
			// Without a match, the whole input is kept as extra text and the lists are empty.
			mExtra = version;
		}
	}

	public boolean isStrict() {
		return mStrict;
	}

	public boolean hasNumbers() {
		return !mNumbers.isEmpty();
	}

	public List getNumbers() {
		return mNumbers;
	}

	public int getNumber(final int index, final int defVal) {
		if (index >= 0 && index < mNumbers.size()) {
			final Object o = mNumbers.get(index);
			// Out-of-range indexes and non-Integer entries, such as an oversized number kept as
			// text, return defVal.
			if (o instanceof Integer) return (Integer) o;
		}
		return defVal;
	}

	public int getMajor() {
		return getNumber(MAJOR_NUMBER_INDEX, DEFAULT_NUMBER_FALLBACK);
	}

	public int getMinor() {
		return getNumber(MINOR_NUMBER_INDEX, DEFAULT_NUMBER_FALLBACK);
	}

	public int getPatch() {
		return getNumber(PATCH_NUMBER_INDEX, DEFAULT_NUMBER_FALLBACK);
	}

	public boolean hasPreRelease() {
		return !mPreRelease.isEmpty();
	}

	public List getPreRelease() {
		return mPreRelease;
	}

	public boolean hasMetadata() {
		return !mMetadata.isEmpty();
	}

	public List getMetadata() {
		return mMetadata;
	}

	public boolean hasExtra() {
		return !mExtra.isEmpty();
	}

	public String getExtra() {
		return mExtra;
	}

	public int compareTo(final SemanticVersion v) {
		int cmp = compare(mNumbers, v.mNumbers);
		if (cmp != 0) return cmp;
		// A version with neither pre-release nor extra ranks above one that has either. "1.0.0" vs
		// "1.0.0-rc.1" returns 2, the other's pre-release count; the result is 0 when both have
		// neither.
		if (mPreRelease.isEmpty() && mExtra.isEmpty()) return Math.max(v.mPreRelease.size(), v.mExtra.length());
		if (v.mPreRelease.isEmpty() && v.mExtra.isEmpty()) return -Math.max(mPreRelease.size(), mExtra.length());
		cmp = compare(mPreRelease, v.mPreRelease);
		if (cmp != 0) return cmp;
		// Extra text is the final tie-breaker, compared lexically.
		return mExtra.compareTo(v.mExtra);
	}

	public boolean before(final SemanticVersion v) {
		return compareTo(v) < 0;
	}

	public boolean after(final SemanticVersion v) {
		return compareTo(v) > 0;
	}

	public boolean equalsIgnoreMetadata(final SemanticVersion v) {
		// Whenever this holds, compareTo also returns 0, since it ignores metadata too.
		return mNumbers.equals(v.mNumbers) && mPreRelease.equals(v.mPreRelease) && mExtra.equals(v.mExtra);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SemanticVersion)) return false;
		final SemanticVersion v = (SemanticVersion)obj;
		return mNumbers.equals(v.mNumbers) && mPreRelease.equals(v.mPreRelease) && mMetadata.equals(v.mMetadata) && mExtra.equals(v.mExtra);
	}

	@Override
	public String toString() {
		final StringBuilder sb =  new StringBuilder();
		// Parts are rejoined with dots in parse order, and any extra text is appended last.
		if (hasNumbers()) sb.append(TextUtils.join(IDENTIFIER_DELIMITER, mNumbers));
		if (hasPreRelease()) sb.append(PRE_RELEASE_PREFIX).append(TextUtils.join(IDENTIFIER_DELIMITER, mPreRelease));
		if (hasMetadata()) sb.append(METADATA_PREFIX).append(TextUtils.join(IDENTIFIER_DELIMITER, mMetadata));
		if (hasExtra()) sb.append(mExtra);
		return sb.toString();
	}

}
