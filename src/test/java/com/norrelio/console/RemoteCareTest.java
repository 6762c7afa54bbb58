/*
 * Checks the remote-care endpoint of the ADAPI: enabling answers the new state and broadcasts
 * ENABLE_SERVICE, while reading without the service answers false and a non-boolean value sends
 * nothing.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Remote care: the ADAPI switches the remote-care app on by broadcast. */
public class RemoteCareTest extends BootedDevice {

	@Test
	public void enablingBroadcastsEnableServiceAndAnswersTheState() throws Exception {
		assertEquals("200 {\"enabled\":true}", adapi("POST", "/v2/service/icare", "{\"enabled\":true}"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent enable = sent.stream().filter(i -> "norrelio.cloud.intent.action.ENABLE_SERVICE".equals(i.getAction()))
				.findFirst().orElseThrow(() -> new AssertionError("no ENABLE_SERVICE in " + sent));
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that is in the stopped
		// state.
		assertTrue((enable.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
	}

	@Test
	public void withoutTheServiceGetAnswersOffAndANonBooleanChangesNothing() throws Exception {
		assertEquals("200 {\"enabled\":false}", adapi("GET", "/v2/service/icare", null));
		// The string "yes" is not taken as a boolean: the reply is an empty object, and no
		// broadcast with the action prefix goes out.
		assertEquals("200 {}", adapi("POST", "/v2/service/icare", "{\"enabled\":\"yes\"}"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> i.getAction().startsWith("norrelio.cloud.")));
	}
}
