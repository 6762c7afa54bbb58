package com.norrelio.console;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The app boots as the device runner boots it, until its service is ready and serves. */
public class DeviceTest extends BootedDevice {

	@Test
	public void bootsUntilTheServiceIsReadyAndServes() throws Exception {
		assertTrue(signageService().isServiceReady());
		assertTrue(adapi("GET", "/v2/system/modelInfo", null).startsWith("200 {"));
	}
}
