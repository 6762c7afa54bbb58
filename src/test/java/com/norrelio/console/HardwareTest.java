/*
 * Sets the device's lights, audio output and display through /v2/hardware and reads each back with
 * GET. Every test checks that a POST changed, or with evalOnly left alone, what a later GET
 * reports.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The device's hardware through /v2/hardware: the named lights, the audio output and the display. */
public class HardwareTest extends BootedDevice {

	/**
	 * Lists all lights and returns the first one whose name matches, or null when none does; a
	 * caller reading a field from that null fails with a NullPointerException.
	 */
	private static JSONObject light(String name) throws Exception {
		JSONArray lights = new JSONArray(adapi("GET", "/v2/hardware/light", null).substring(4));
		for (int i = 0; i < lights.length(); i++) {
			if (name.equals(lights.getJSONObject(i).getString("name"))) return lights.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void lightColourAndBrightnessAreKept() throws Exception {
		adapi("POST", "/v2/hardware/light", "{\"name\":\"front\",\"color\":\"#3366CC\",\"brightness\":0.5,\"persistent\":true}");
		JSONObject front = light("front");
		// A colour given in upper case is reported in lower case.
		assertEquals("#3366cc", front.getString("color"));
		assertEquals(0.5, front.getDouble("brightness"), 0);
		// a brightness above 0 turns an unlit light on
		assertEquals("on", front.getString("mode"));
		// persistent true also stores the colour under savedParameters.
		assertEquals("#3366cc", front.getJSONObject("savedParameters").getString("color"));
		assertEquals("off", light("back").getString("mode"));
	}

	@Test
	public void evalOnlyAppliesNothingAndBlackTurnsTheLightOff() throws Exception {
		String reply = adapi("POST", "/v2/hardware/light", "{\"id\":1,\"color\":\"#00ff00\",\"evalOnly\":true}");
		// With evalOnly the reply shows the light as it would become, mode on, yet the next GET
		// still shows it off.
		assertEquals("200 [{\"id\":1,\"name\":\"back\",\"color\":\"#00ff00\",\"mode\":\"on\"}]", reply);
		assertEquals("off", light("back").getString("mode"));
		adapi("POST", "/v2/hardware/light", "{\"id\":1,\"brightness\":0.8}");
		assertEquals("on", light("back").getString("mode"));
		// A black colour turns the light off even though the brightness stays at 0.8.
		adapi("POST", "/v2/hardware/light", "{\"id\":1,\"brightness\":0.8,\"color\":\"#000000\"}");
		assertEquals("off", light("back").getString("mode"));
	}

	@Test
	public void audioLevelIsSetButNotWithEvalOnly() throws Exception {
		// The replies are compared as whole strings, so any change in the reported state counts,
		// not only the level.
		String silent = adapi("GET", "/v2/hardware/audioOut", null);
		adapi("POST", "/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"50%\",\"evalOnly\":true}");
		assertEquals(silent, adapi("GET", "/v2/hardware/audioOut", null));
		adapi("POST", "/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"50%\"}");
		assertNotEquals(silent, adapi("GET", "/v2/hardware/audioOut", null));
	}

	@Test
	public void displayGoesToStandby() throws Exception {
		assertEquals("200 [{\"id\":0,\"power\":\"on\"}]", adapi("GET", "/v2/hardware/display", null));
		assertEquals("200 [{\"id\":0,\"power\":\"standby\"}]",
				adapi("POST", "/v2/hardware/display", "{\"id\":0,\"power\":\"standby\"}"));
		assertEquals("200 [{\"id\":0,\"power\":\"standby\"}]", adapi("GET", "/v2/hardware/display", null));
	}
}
