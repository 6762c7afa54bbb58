/*
 * Checks SemanticVersion ordering and parsing. Components compare as numbers, and a pre-release
 * sorts before its release. Build metadata does not affect order. Trailing text that does not
 * parse is kept rather than rejected.
 */
package com.norrelio.compat.semver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware update check installs only a version that comes after the running one. */
@RunWith(RobolectricTestRunner.class)
public class SemanticVersionTest {

	@Test
	public void ordersFirmwareVersions() {
		SemanticVersion current = new SemanticVersion("2.1.2");
		// Components compare as numbers, so 10 comes after 2 even though "10" sorts before "2" as
		// text.
		assertTrue(new SemanticVersion("2.1.10").after(current));
		assertTrue(new SemanticVersion("2.1.2-rc.1").before(current));
		// Build metadata alone does not place a version after the same core version.
		assertFalse(new SemanticVersion("2.1.2+build.7").after(current));
		assertTrue(new SemanticVersion("2.1.2+build.7").equalsIgnoreMetadata(current));
	}

	@Test
	public void keepsUnparseableTextAsExtra() {
		// Parsing stops at the first non-numeric character. Minor 2 is read, and the rest, "b", is
		// kept as extra.
		SemanticVersion v = new SemanticVersion("1.2b");
		assertEquals(2, v.getMinor());
		assertEquals("b", v.getExtra());
		// Text with no leading number parses without error but reports no numbers.
		assertFalse(new SemanticVersion("beta").hasNumbers());
	}
}
