package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.UUID;

/** The content's BLE beacons, advertised by the device's Bluetooth LE radio. */
public class BleAdvertisingTest extends BootedDevice {

	@Test
	public void theContentsIBeaconIsAdvertised() throws Exception {
		UUID uuid = UUID.randomUUID();
		int major = 513, minor = 40000;
		assertTrue(adapi("POST", "/v2/app/start", "{\"action\":\"android.intent.action.VIEW\",\"data\":\"https://signage.example/\","
				+ "\"bleAdvertising\":{\"allowEnableBluetooth\":true,\"beacons\":[{\"type\":\"apple-ibeacon\",\"data\":\""
				+ uuid + "," + major + "," + minor + "\",\"measuredTxPower\":-59}]}}").startsWith("200 "));
		assertTrue(adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}").startsWith("200 "));
		waitFor(() -> !Bluetooth.ADVERTISED.isEmpty(), 10000);
		// manufacturer specific data (0xff) of Apple (0x004c): iBeacon (02, 21 bytes), uuid, major, minor, measured power
		assertEquals(String.format("1aff4c000215%s%04x%04x%02x", uuid.toString().replace("-", ""), major, minor, (byte) -59),
				Bluetooth.ADVERTISED.get(0));
	}
}
