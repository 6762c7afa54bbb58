/*
 * Drives ADAPI routes that mirror Android calls on a booted device and checks each reply string. A
 * reply is a three-digit status, a space, then the JSON body. Settings are written and read back
 * in all three tables. An Ethernet configuration is saved, then refused when invalid, and read
 * back both times. A time zone set through the AlarmManager route is read back as the default.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The ADAPI's mirrors of Android calls: Settings, the Ethernet configuration, the time zone. */
public class AndroidMirrorsTest extends BootedDevice {

	@Test
	public void settingsPutStringIsReadBackByGetString() throws Exception {
		for (String table : new String[] {"System", "Secure", "Global"}) {
			String path = "/v2/android.provider.Settings." + table + "/";
			// Each table gets its own value, so a read that reached the wrong table would fail.
			assertEquals("200 true", adapi("POST", path + "putString", "{\"name\":\"t3_key\",\"value\":\"v-" + table + "\"}"));
			assertEquals("200 \"v-" + table + "\"", adapi("POST", path + "getString", "{\"name\":\"t3_key\"}"));
		}
	}

	@Test
	public void ethernetStaticAddressIsKeptByTheEthernetService() throws Exception {
		String path = "/v2/android.net.ethernet.EthernetManager/";
		JSONObject info = new JSONObject().put("connectMode", "manual").put("ipAddress", "192.168.7.20")
				.put("netMask", "255.255.255.0").put("routeAddr", "192.168.7.1").put("dnsAddr", "192.168.7.2,192.168.7.3");
		// "200 null" is a successful call that returns no value.
		assertEquals("200 null", adapi("POST", path + "UpdateEthDevInfo", new JSONObject().put("info", info).toString()));
		String reply = adapi("POST", path + "getSavedEthConfig", null);
		// substring(4) drops the status and the space, for example "200 ", leaving the JSON body.
		JSONObject saved = new JSONObject(reply.substring(4));
		for (String key : new String[] {"connectMode", "ipAddress", "netMask", "routeAddr", "dnsAddr"}) {
			assertEquals(key, info.getString(key), saved.getString(key));
		}
		// an address that does not parse is refused, and the saved one stays
		info.put("ipAddress", "192.168.7.300");
		// An octet of 300 exceeds 255, so the address cannot parse and the request answers with a
		// 400 status.
		assertTrue(adapi("POST", path + "UpdateEthDevInfo", new JSONObject().put("info", info).toString()).startsWith("400 "));
		assertEquals("192.168.7.20", new JSONObject(adapi("POST", path + "getSavedEthConfig", null).substring(4)).getString("ipAddress"));
	}

	@Test
	public void timeZoneSetThroughAlarmManagerIsTheDefault() throws Exception {
		assertEquals("200 null", adapi("POST", "/v2/android.app.AlarmManager/setTimeZone", "{\"timeZone\":\"Asia/Kathmandu\"}"));
		JSONObject zone = new JSONObject(adapi("GET", "/v2/java.util.TimeZone/getDefault", null).substring(4));
		assertEquals("Asia/Kathmandu", zone.getString("ID"));
		// Kathmandu's raw offset is 5 h 45 min: 345 min × 60 s × 1000 ms = 20,700,000 ms.
		assertEquals((5 * 60 + 45) * 60 * 1000, zone.getInt("rawOffset"));
	}
}
