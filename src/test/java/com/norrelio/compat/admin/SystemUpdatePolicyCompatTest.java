/*
 * Parses a windowed update policy from JSON and checks that it prints back as the same text. It
 * then asks for the installation option at two times of day. 03:00 falls inside the 0100-0700
 * window. 12:00 falls outside it, and there the test also checks the time until the window opens.
 */
package com.norrelio.compat.admin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The installation option that SystemUpdateManagerService acts on for a windowed policy. */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdatePolicyCompatTest {

	@Test
	public void windowedPolicyInstallsInsideTheWindowAndWaitsOutside() throws Exception {
		String json = "{\"policyType\":\"WINDOWED_INSTALL_POLICY\",\"installWindow\":\"0100-0700\",\"checkIntervalHours\":6}";
		SystemUpdatePolicyCompat policy = SystemUpdatePolicyCompat.parseFrom(json);
		// This is plain string equality, so key order and number format must survive the parse and
		// print.
		assertEquals(json, policy.toString());

		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 3);
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// At 03:00 the time is inside the window, and the option type is 1.
		assertEquals(1, policy.getInstallationOptionAt(at.getTimeInMillis()).getType());

		// Only the hour changes here. Minutes, seconds and milliseconds stay zeroed from above.
		at.set(Calendar.HOUR_OF_DAY, 12);
		SystemUpdatePolicyCompat.InstallationOption outside = policy.getInstallationOptionAt(at.getTimeInMillis());
		assertEquals(-2, outside.getType());
		// From 12:00, the window next opens at 01:00 the following day, 13 hours later, and that
		// is the effective time reported.
		assertEquals(TimeUnit.HOURS.toMillis(13), outside.getEffectiveTime());
	}
}
