package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings page's "disable service" goes through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void disableServiceTurnsTheSignageServiceOff() {
		SignageServiceApp app = (SignageServiceApp) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class, app.getDisableServiceIntent()).setup();
		assertTrue(app.getServicePolicy().isDisabled("signageService"));
		assertEquals("com.norrelio.console.action.STOP_SERVICE", shadowOf(app).getNextStartedService().getAction());
	}
}
