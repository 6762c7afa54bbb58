package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

/** System updates through /v2/system/update against the OTA server stand-in. */
public class SystemUpdateTest extends BootedDevice {
	private static final String UPDATE = "/v2/system/update/";

	private static JSONObject info() {
		try {
			return new JSONObject(adapi("GET", UPDATE + "info", null).substring(4));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A policy on the OTA stand-in whose install window of two hours starts at the hour, the given hours from now. */
	private static String policy(int hours) {
		int start = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hours) % 24;
		return String.format("{\"policyType\":\"WINDOWED_INSTALL_POLICY\",\"installWindow\":\"%02d00-%02d00\","
				+ "\"otaServer\":\"http://127.0.0.1:%d/firmwares.json\"}", start, (start + 2) % 24, OtaServerStandIn.PORT);
	}

	@Test
	public void aCheckFindsTheNewFirmwareThatWaitsForTheInstallWindow() throws Exception {
		String policy = policy(2);
		adapi("POST", UPDATE + "policy", policy);
		assertEquals("200 " + policy, adapi("GET", UPDATE + "policy", null));
		adapi("POST", UPDATE + "check", "{}");
		waitFor(() -> "WAITING_INSTALL".equals(info().optString("updateStatus")), 30000);
		// the first firmware of the collection that is newer than the device's 2.1.2
		assertEquals("2.2.0", info().getJSONObject("firmware").getString("firmwareVersion"));
		// outside the window it is neither downloaded nor installed
		Device.idle(2000);
		assertEquals("WAITING_INSTALL", info().getString("updateStatus"));
	}

	@Test
	public void insideTheInstallWindowTheFirmwareIsDownloadedVerifiedAndInstalled() throws Exception {
		adapi("POST", UPDATE + "policy", policy(0));
		adapi("POST", UPDATE + "check", "{}");
		// the package's signature verified with the device's OTA certificates, then handed to recovery
		waitFor(() -> "WAITING_REBOOT".equals(info().optString("updateStatus")), 30000);
	}
}
